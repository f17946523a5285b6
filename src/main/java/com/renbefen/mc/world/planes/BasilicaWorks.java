/*
 * A world-gen feature that builds the Fair Basilica's works in New Phyrexia, chunk by chunk. place
 * asks PhyrexiaSpheres for the works in this chunk's X/Z range and dispatches on each kind to
 * column, standing or straight to place. Each of these loads a template and places it clipped to
 * the chunk's box. crossings then cuts the viaduct meetings open using channel, a cross-section
 * read once from the viaduct template and cached in a static field shared by all chunks. The
 * return value says whether any work placed anything.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.world.PlaneGuard;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The Fair Basilica's works - columns, stalks, spires and viaducts - placed
 * from templates, one chunk at a time.
 *
 * <p>Each chunk places every work whose template reaches into it, clipped to
 * the chunk. Afterwards the viaduct crossings in the chunk are cleared to air
 * along the viaduct's open cross-section, so that walls placed by other works
 * do not block the passage.
 */
public final class BasilicaWorks extends Feature<NoneFeatureConfiguration> {

    private static final String DIR = "new_phyrexia/fair_basilica/works/";
    /**
     * Each sink lowers a template that many blocks below its work's floor.
     */
    private static final int COLUMN_SINK = 6;
    private static final int STALK_SINK = 6;
    private static final int SPIRE_SINK = 10;
    /** Drop of the viaduct template's origin below its deck height. */
    private static final int CANAL = 42;

    /** The viaduct's cross-section, read once from its template. */
    private static volatile boolean[][] channel;

    public BasilicaWorks(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        // Outside New Phyrexia the feature does nothing.
        if (!PlaneGuard.in(level, PlaneGuard.NEW_PHYREXIA)) {
            return false;
        }
        ChunkPos chunk = ChunkPos.containing(ctx.origin());
        PhyrexiaSpheres.Sphere s = PhyrexiaSpheres.Sphere.FAIR_BASILICA;
        // The chunk's full X/Z extent, from bottom + 2 up to bottom + 93. Every placement and cut
        // is clipped to this box, so a work spanning several chunks is built piece by piece as
        // each chunk generates.
        BoundingBox box = new BoundingBox(
                chunk.getMinBlockX(), s.bottom() + 2, chunk.getMinBlockZ(),
                chunk.getMaxBlockX(), s.bottom() + PhyrexiaSpheres.SPAN - 3, chunk.getMaxBlockZ());
        StructureTemplateManager manager = level.getLevel().getServer().getStructureManager();
        RandomSource random = ctx.random();
        boolean any = false;
        for (PhyrexiaSpheres.Work w : PhyrexiaSpheres.basilicaWorks(
                box.minX(), box.minZ(), box.maxX(), box.maxZ())) {
            // Results are ORed so any placement makes the feature report success; unknown kinds
            // place nothing.
            any |= switch (w.kind()) {
                case "column" -> column(level, manager, w, box, random);
                // Both viaduct orientations start at bottom + 2 (44 minus CANAL). The X-running
                // template is shifted 11 blocks in -Z, and the clockwise-rotated Z-running one 11
                // blocks in +X, so the work point lines up with across-index 11 as the crossing
                // code assumes.
                case "viaduct_x" -> place(level, manager, "viaduct",
                        new BlockPos(w.x(), s.bottom() + (44) - CANAL, w.z() - 11),
                        Rotation.NONE, BlockPos.ZERO, box, random);
                case "viaduct_z" -> place(level, manager, "viaduct",
                        new BlockPos(w.x() + 11, s.bottom() + (44) - CANAL, w.z()),
                        Rotation.CLOCKWISE_90, BlockPos.ZERO, box, random);
                case "stalk" -> standing(level, manager, "stalk_" + w.variant(), w, STALK_SINK, box, random);
                case "spire" -> standing(level, manager, "spire_" + w.variant(), w, SPIRE_SINK, box, random);
                default -> false;
            };
        }
        // Runs after all works so the cuts remove what other works placed in the viaducts' path;
        // originY must match the viaducts' origin height used above.
        crossings(level, manager, box, s.bottom() + 44 - CANAL);
        return any;
    }

    /** A work planted at grade: the template's own centre on its cell. */
    private static boolean standing(WorldGenLevel level, StructureTemplateManager manager, String name,
            PhyrexiaSpheres.Work w, int sink, BoundingBox box, RandomSource random) {
        Optional<StructureTemplate> t = template(manager, name);
        if (t.isEmpty()) {
            return false;
        }
        Vec3i size = t.get().getSize();
        // Centre cell of the template, rounding down on even sizes: width 9 gives 4, width 8 gives
        // 3.
        int cx = (size.getX() - 1) / 2;
        int cz = (size.getZ() - 1) / 2;
        // Subtracting the centre puts it on the work's x and z, with the template sunk sink blocks
        // below the floor.
        BlockPos origin = new BlockPos(w.x() - cx, w.floor() - sink, w.z() - cz);
        // Rotating about the centre pivot leaves that cell in place, so all four quarters stand on
        // the same spot; & 3 keeps the index between 0 and 3.
        return place(level, manager, name, origin, Rotation.values()[w.quarter() & 3],
                new BlockPos(cx, 0, cz), box, random);
    }

    private static boolean column(WorldGenLevel level, StructureTemplateManager manager,
            PhyrexiaSpheres.Work w, BoundingBox box, RandomSource random) {
        Optional<StructureTemplate> base = template(manager, "column_base_" + w.variant());
        Optional<StructureTemplate> cap = template(manager, "column_capital_" + w.variant());
        Optional<StructureTemplate> shaft = template(manager, "column_shaft_" + w.variant());
        // Base and capital are required; a missing shaft just leaves the gap between them empty.
        if (base.isEmpty() || cap.isEmpty()) {
            return false;
        }
        Vec3i bs = base.get().getSize();
        Vec3i cs = cap.get().getSize();
        int bottom = w.floor() - COLUMN_SINK;
        // The capital's top row lands COLUMN_SINK above the vault: a capital 10 tall under a vault
        // at 80 starts at 77 and ends at 86.
        int capBottom = w.vault() - ((cs.getY() - 1) - COLUMN_SINK);
        place(level, manager, "column_base_" + w.variant(),
                new BlockPos(w.x() - (bs.getX() - 1) / 2, bottom, w.z() - (bs.getZ() - 1) / 2),
                Rotation.NONE, BlockPos.ZERO, box, random);
        if (shaft.isPresent()) {
            Vec3i ss = shaft.get().getSize();
            // Shafts stack from the top of the base to the capital's bottom in steps of the shaft
            // height, never less than 1 so the loop always advances; the last piece may reach into
            // the capital, which is placed after them and so covers it.
            for (int y = bottom + bs.getY(); y < capBottom; y += Math.max(1, ss.getY())) {
                // Pieces that cannot touch this chunk's Y range are skipped before place does its
                // own bounds check.
                if (y >= box.minY() - ss.getY() && y <= box.maxY()) {
                    place(level, manager, "column_shaft_" + w.variant(),
                            new BlockPos(w.x() - (ss.getX() - 1) / 2, y, w.z() - (ss.getZ() - 1) / 2),
                            Rotation.NONE, BlockPos.ZERO, box, random);
                }
            }
        }
        place(level, manager, "column_capital_" + w.variant(),
                new BlockPos(w.x() - (cs.getX() - 1) / 2, capBottom, w.z() - (cs.getZ() - 1) / 2),
                Rotation.NONE, BlockPos.ZERO, box, random);
        // Reports true whenever base and capital exist, whether or not any block landed in this
        // chunk.
        return true;
    }

    private static boolean place(WorldGenLevel level, StructureTemplateManager manager, String name,
            BlockPos origin, Rotation rotation, BlockPos pivot, BoundingBox box, RandomSource random) {
        Optional<StructureTemplate> t = template(manager, name);
        if (t.isEmpty()) {
            return false;
        }
        // Bounds are computed with the same rotation and pivot that placement uses, so the overlap
        // test matches what would be written.
        BoundingBox reach = t.get().getBoundingBox(new StructurePlaceSettings()
                .setRotation(rotation).setRotationPivot(pivot), origin);
        if (!reach.intersects(box)) {
            return false;
        }
        // setBoundingBox clips the placement, so each chunk writes only its own part of the
        // template.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(rotation).setRotationPivot(pivot).setBoundingBox(box);
        return t.get().placeInWorld(level, origin, origin, settings, random, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
    }

    // --- crossings -------------------------------------------------------

    /** Spacing of the viaduct meetings on both axes. */
    private static final int CELL = 384;
    /** Half the width of a crossing around its meeting point. */
    private static final int HALF = 11;

    /**
     * Clear every viaduct crossing that reaches into this chunk: at each
     * meeting, both channels are cut to air wherever the viaduct's
     * cross-section is open.
     */
    private static void crossings(WorldGenLevel level, StructureTemplateManager manager, BoundingBox box, int originY) {
        // An empty array means the viaduct template is missing, and then no crossings are cut.
        boolean[][] open = channel(manager);
        if (open.length == 0) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // the meetings whose 23x23 span can reach this chunk
        for (int lx = Math.ceilDiv(box.minX() - HALF, CELL) * CELL; lx <= box.maxX() + HALF; lx += CELL) {
            for (int lz = Math.ceilDiv(box.minZ() - HALF, CELL) * CELL; lz <= box.maxZ() + HALF; lz += CELL) {
                for (int x = Math.max(box.minX(), lx - HALF); x <= Math.min(box.maxX(), lx + HALF); x++) {
                    for (int z = Math.max(box.minZ(), lz - HALF); z <= Math.min(box.maxZ(), lz + HALF); z++) {
                        // acrossX is the X-running viaduct's across-index, its origin sitting HALF
                        // below lz; acrossZ is the Z-running one's, whose clockwise rotation maps
                        // across-index k to x = lx + HALF - k.
                        int acrossX = z - lz + HALF; // the viaduct running along X
                        int acrossZ = HALF - (x - lx); // running along Z, rotated +90deg
                        for (int ty = 0; ty < open[0].length; ty++) {
                            // A cell is cleared when it is open in either channel at this height,
                            // so a meeting gets the union of both passages; indices outside the
                            // cross-section cut nothing.
                            boolean cut = (acrossX >= 0 && acrossX < open.length && open[acrossX][ty])
                                    || (acrossZ >= 0 && acrossZ < open.length && open[acrossZ][ty]);
                            int y = originY + ty;
                            if (cut && y >= box.minY() && y <= box.maxY()) {
                                pos.set(x, y, z);
                                // Blocks already air are not rewritten.
                                if (!level.getBlockState(pos).isAir()) {
                                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Where a viaduct template leaves itself open: {@code [z-across][y]}.
     *
     * <p>Read out of the template rather than re-stated, and cached after the
     * first read; an empty array if the template is missing.
     */
    private static boolean[][] channel(StructureTemplateManager manager) {
        // The volatile field is read once into a local so the null check and the return see the
        // same array.
        boolean[][] known = channel;
        if (known != null) {
            return known;
        }
        Optional<StructureTemplate> t = template(manager, "viaduct");
        if (t.isEmpty()) {
            // The empty result is cached too, so a missing template is not looked up again.
            return channel = new boolean[0][0];
        }
        Vec3i size = t.get().getSize();
        boolean[][][] solid = new boolean[size.getX()][size.getY()][size.getZ()];
        // The template is saved to NBT to reach its raw palette indices and block positions.
        CompoundTag saved = t.get().save(new CompoundTag());
        ListTag palette = saved.getListOrEmpty("palette");
        if (palette.isEmpty()) {
            // Templates with several palettes keep them under palettes; only the first one is
            // used.
            palette = saved.getListOrEmpty("palettes").getListOrEmpty(0);
        }
        boolean[] air = new boolean[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            String name = palette.getCompoundOrEmpty(i).getStringOr("Name", "");
            // Air, cave air and structure void all count as empty.
            air[i] = name.equals("minecraft:air") || name.equals("minecraft:cave_air") || name.equals("minecraft:structure_void");
        }
        ListTag blocks = saved.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompoundOrEmpty(i);
            int state = b.getIntOr("state", 0);
            // A state index outside the palette counts as solid; positions outside the template's
            // size are ignored.
            if (state < 0 || state >= air.length || !air[state]) {
                ListTag p = b.getListOrEmpty("pos");
                int x = p.getIntOr(0, 0);
                int y = p.getIntOr(1, 0);
                int z = p.getIntOr(2, 0);
                if (x >= 0 && y >= 0 && z >= 0 && x < size.getX() && y < size.getY() && z < size.getZ()) {
                    solid[x][y][z] = true;
                }
            }
        }
        // a cell is a cut only if it is open along the whole length AND walled
        // on both sides of the channel: an open column in free air is no passage
        boolean[][] out = new boolean[size.getZ()][size.getY()];
        // For each across-index z and height y, the template's length in x is walked, stopping at
        // the first x that fails.
        for (int z = 0; z < size.getZ(); z++) {
            for (int y = 0; y < size.getY(); y++) {
                // A template of zero length has no open cells.
                boolean open = size.getX() > 0;
                for (int x = 0; x < size.getX() && open; x++) {
                    boolean before = false, after = false;
                    for (int o = 0; o < z; o++) {
                        before |= solid[x][y][o];
                    }
                    for (int o = z + 1; o < size.getZ(); o++) {
                        after |= solid[x][y][o];
                    }
                    // Each x needs z itself empty and something solid on both sides in that row; a
                    // row solid only at z 0 and 22 makes z 1 to 21 open.
                    open = !solid[x][y][z] && before && after;
                }
                out[z][y] = open;
            }
        }
        return channel = out;
    }

    private static Optional<StructureTemplate> template(StructureTemplateManager manager, String name) {
        return manager.get(Identifier.fromNamespaceAndPath(
                "renbefen", DIR + name));
    }
}
