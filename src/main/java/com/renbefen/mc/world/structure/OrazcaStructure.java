/*
 * Decides which mesa cells around the chunk's middle are built, using deterministic hashes of the
 * cell indices, and emits tower ring, spire and arch pieces for the mesas that fall inside a
 * square district, plus a bridge piece for every link whose midpoint falls inside it. built(),
 * bridge() and unit() depend only on cell indices and the configured fields, so separate starts
 * reach the same decisions about the same cells. The piece classes draw their blocks in
 * postProcess, once per chunk box they are given. They draw through the shared set and clear
 * helpers, which skip positions outside that box. Pieces store only their constructor inputs in
 * NBT and recompute everything else from them when they draw.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModStructures;
import com.renbefen.mc.world.planes.MesaDensity;
import com.renbefen.mc.world.planes.OrazcaLances;
import com.renbefen.mc.world.planes.OrazcaMesas;
import com.renbefen.mc.world.planes.OrazcaTiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Orazca (Ixalan): stepped towers on the mesas around the hub, tier rings and spires from their
 * plans, an arch on the great mesas, and straight bridges between neighbouring mesas.
 */
public final class OrazcaStructure extends Structure {
    /**
     * Decoding rejects values outside the ranges: radius 64 to 4096, district 32 to 224,
     * blocks_per_pixel 1 to 4096. The group order matches the constructor's parameter order, which
     * apply() relies on.
     */
    public static final MapCodec<OrazcaStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(settingsCodec(i),
            Codec.intRange(64, 4096).fieldOf("radius").forGetter(s -> s.radius),
            Codec.intRange(32, 224).fieldOf("district").forGetter(s -> s.district),
            Identifier.CODEC.fieldOf("map").forGetter(s -> s.map),
            Codec.intRange(1, 4096).fieldOf("blocks_per_pixel").forGetter(s -> s.blocksPerPixel))
        .apply(i, OrazcaStructure::new));

    /**
     * The loot table shared by the tower chest and the arch plaza chest.
     */
    static final ResourceKey<LootTable> LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            Identifier.fromNamespaceAndPath("renbefen", "chests/ixalan_temple"));

    /** Height of one storey in blocks. */
    static final int TIER_HEIGHT = 14;
    /** Lowest summit height of an ordinary tower; great towers reach GREAT_SUMMIT. */
    static final int SUMMIT_Y = 196;
    static final int GREAT_SUMMIT = 236;
    /**
     * The lower bound on tower height. A mesa whose top already sits near or above its target
     * summit still gets a 36-block tower, so its summit then rises above the target.
     */
    static final int MIN_HEIGHT = 36;

    /**
     * The farthest distance from the hub point at which a mesa can be built. It also sets how
     * quickly built mesas thin out in built().
     */
    private final int radius;
    /**
     * The side length of the square district, centred on the chunk's middle, that
     * findGenerationPoint claims mesas and bridge midpoints from.
     */
    private final int district;
    /**
     * Passed with map to MesaDensity.mask to read the map's mask value at a block position.
     */
    private final int blocksPerPixel;
    private final Identifier map;

    /**
     * Argument order must match the codec's group order.
     */
    public OrazcaStructure(StructureSettings settings, int radius, int district, Identifier map, int blocksPerPixel) {
        super(settings);
        this.radius = radius;
        this.district = district;
        this.map = map;
        this.blocksPerPixel = blocksPerPixel;
    }

    /**
     * A tower on mesa (i, j): its centre, base height, base half-width and summit half-width.
     */
    public record Pyramid(int i, int j, int x, int z,
                          int base, int half, int summitHalf) {
        /**
         * Great mesas aim at GREAT_SUMMIT. Ordinary ones aim at 196 plus a hashed 0 to 19 blocks.
         * For example, with unit 0.5 the target is 206: a base of 150 gives 56, but a base of 180
         * gives 26, which is raised to 36, so the summit lands at 216.
         */
        public int height() {
            int target = OrazcaMesas.great(i, j) ? GREAT_SUMMIT : SUMMIT_Y + (int) (unit(i, j, 41) * 20);
            return Math.max(MIN_HEIGHT, target - base);
        }

        public int summit() {
            return base + height();
        }

        /** Half-width at shaft height {@code k}: the silhouette narrows two blocks per storey. */
        public int radius(int k) {
            // Java integer division floors k / 14 for k >= 0. For example, half 14 and summitHalf
            // 3 give 14 for k 0 to 13, 12 for k 14 to 27, and so on down to 4 at k 70, where the
            // clamp then holds it. For k = -1 the division truncates to 0, so the result is half.
            return Math.max(summitHalf + 1, half - (k / TIER_HEIGHT) * 2);
        }
    }

    /**
     * Great mesas get half 18 and summit half 5. Others get 45% of the usable radius, floored and
     * clamped to 6..14, with summit half 3. For example, a usable radius of 20 gives 9, and 40
     * gives 18, which is clamped to 14.
     */
    public static Pyramid pyramid(int i, int j) {
        boolean great = OrazcaMesas.great(i, j);
        int half = great ? 18 : Math.clamp((int) Math.floor(OrazcaMesas.usableRadius(i, j) * 0.45), 6, 14);
        return new Pyramid(i, j, OrazcaMesas.cx(i, j), OrazcaMesas.cz(i, j),
                OrazcaMesas.top(i, j),
                half, great ? 5 : 3);
    }

    /**
     * The checks run in a fixed order. Great mesas are always built, basin mesas never are, and
     * the distance, size and mask tests come before the random draw, so an ordinary mesa is never
     * built where any of them fails.
     */
    boolean built(int i, int j) {
        if (OrazcaMesas.great(i, j)) {
            return true;
        }
        if (OrazcaMesas.basin(i, j)) {
            return false;
        }
        // Mesas beyond the radius from the hub, or too small, stay bare; the rest thin out toward the rim.
        int x = OrazcaMesas.cx(i, j);
        int z = OrazcaMesas.cz(i, j);
        // The hub is a fixed point in block coordinates.
        double hub = Math.hypot(x - -800, z - -225);
        if (hub > radius || OrazcaMesas.usableRadius(i, j) < 8) {
            return false;
        }
        // Only mesas well inside the map's mask are built.
        if (MesaDensity.mask(map, blocksPerPixel, x, z) < 0.97) {
            return false;
        }
        // The threshold falls linearly from 0.96 at the hub to 0.56 at the radius. For example, at
        // half the radius a mesa is built when its draw is below 0.76.
        return unit(i, j, 11) < 0.96 - 0.4 * hub / radius;
    }

    /**
     * A deterministic draw per cell: the same cell and salt always give the same value. Different
     * salts give unrelated values for one cell, and callers compare the result against fractions
     * between 0 and 1.
     */
    private static double unit(int i, int j, int salt) {
        return OrazcaMesas.unit(OrazcaMesas.hash(i * 31L + salt, j * 17L - salt), 0);
    }

    /**
     * Offsets of the three neighbouring mesas a mesa links forward to, depending on the parity
     * of its row.
     */
    static int[][] next(int j) {
        // Every offset either stays in the row with +1 in i or moves one row up in j. The odd-row
        // and even-row sets pick the two cells of the next row that touch this one, so a pair of
        // ordinary neighbours is normally reached from only one side.
        return (j & 1) == 1
                ? new int[][]{{1, 0}, {0, 1}, {1, 1}}
                : new int[][]{{1, 0}, {-1, 1}, {0, 1}};
    }

    /** The cells a mesa links forward to: every cell around a great mesa outside the acropolis, else the three row neighbours. */
    static List<int[]> ahead(int i, int j) {
        // Great mesas reach every cell within two in both indices, skipping acropolis cells.
        // Ordinary mesas reach only their three row neighbours.
        List<int[]> out = new ArrayList<>();
        if (OrazcaMesas.great(i, j)) {
            for (int k = i - 2; k <= i + 2; k++) {
                for (int l = j - 2; l <= j + 2; l++) {
                    if (!OrazcaMesas.acropolis(k, l)) {
                        out.add(new int[]{k, l});
                    }
                }
            }
            return out;
        }
        for (int[] n : next(j)) {
            out.add(new int[]{i + n[0], j + n[1]});
        }
        return out;
    }

    /**
     * A linear scan over ahead(i, j), which has at most 25 entries.
     */
    static boolean follows(int i, int j, int k, int l) {
        for (int[] n : ahead(i, j)) {
            if (n[0] == k && n[1] == l) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bridge from (i,j) to (k,l), or null if either mesa is bare, neither plan exists, or
     * an ordinary pair is skipped by hash. A pure function of the two cells, so both sides agree.
     */
    int[] bridge(int i, int j, int k, int l) {
        // Both ends must be built, so a bridge never leads to a bare mesa.
        if (!built(i, j) || !built(k, l)) {
            return null;
        }
        // Links that touch a great mesa are never dropped by the hash.
        boolean segment = OrazcaMesas.great(i, j) || OrazcaMesas.great(k, l);
        // The hash key uses min and max of each index pair, so (i, j, k, l) and (k, l, i, j) draw
        // the same value. For example, i = 2 and k = 3 give 2*3+3 = 9 in either order. About 15%
        // of ordinary pairs are skipped.
        if (!segment && unit(Math.min(i, k) * 3 + Math.max(i, k), Math.min(j, l) * 3 + Math.max(j, l), 23) > 0.85) {
            return null;
        }
        OrazcaTiers.Plan a = OrazcaTiers.plan(i, j);
        OrazcaTiers.Plan b = OrazcaTiers.plan(k, l);
        // As the callers read the result, entries 2..4 are the first end's x, z and y, entries
        // 5..7 are the second end's, and entries 0 and 1 belong to the first and second plan
        // respectively.
        return a == null || b == null ? null : OrazcaTiers.link(a, b);
    }

    /** The bridges that start or end at this plan's mesa. */
    List<int[]> bridges(OrazcaTiers.Plan p) {
        // A 5 by 5 scan covers every cell that can link to this mesa, since ahead() reaches at
        // most two cells away. When both directions match, the smaller cell's call is used. Each entry
        // keeps only this mesa's own leading value plus the six end coordinates.
        List<int[]> out = new ArrayList<>();
        for (int k = p.i() - 2; k <= p.i() + 2; k++) {
            for (int l = p.j() - 2; l <= p.j() + 2; l++) {
                boolean back = follows(k, l, p.i(), p.j());
                // When both cells link forward to each other, the smaller one's bridge is built.
                boolean forward = follows(p.i(), p.j(), k, l) && !(back && (k < p.i() || (k == p.i() && l < p.j())));
                if (!forward && !back) {
                    continue;
                }
                // Choosing the direction that follows() confirmed keeps the argument order the
                // same as when findGenerationPoint computes the same bridge, so the hash and plans
                // match.
                int[] e = forward ? bridge(p.i(), p.j(), k, l) : bridge(k, l, p.i(), p.j());
                if (e != null) {
                    out.add(new int[]{forward ? e[0] : e[1], e[2], e[3], e[4], e[5], e[6], e[7]});
                }
            }
        }
        return out;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // The district is half-open: x0 <= x < x1. For example, district 96 with a middle of 8
        // spans x from -40 up to 55.
        int mx = ctx.chunkPos().getMiddleBlockX();
        int mz = ctx.chunkPos().getMiddleBlockZ();
        int x0 = mx - district / 2;
        int z0 = mz - district / 2;
        int x1 = x0 + district;
        int z1 = z0 + district;

        List<StructurePiece> pieces = new ArrayList<>();
        // Area handed to the ring pieces: 128 blocks around the chunk middle.
        BoundingBox reach = new BoundingBox(mx - 128, -2048, mz - 128, mx + 128, 2048, mz + 128);
        // The cell range is widened by two cells on each side. Mesas just outside the district
        // still get their bridges checked, because a bridge's midpoint can lie inside even when
        // neither end does.
        int cell = 60;
        for (int i = Math.floorDiv(x0, cell) - 2; i <= Math.floorDiv(x1, cell) + 2; i++) {
            for (int j = Math.floorDiv(z0, cell) - 2; j <= Math.floorDiv(z1, cell) + 2; j++) {
                if (built(i, j)) {
                    int x = OrazcaMesas.cx(i, j);
                    int z = OrazcaMesas.cz(i, j);
                    // A mesa is claimed only by the district that contains its x and z, which
                    // stops adjacent districts from adding it twice.
                    if (x >= x0 && x < x1 && z >= z0 && z < z1) {
                        OrazcaTiers.Plan plan = OrazcaTiers.plan(i, j);
                        if (plan != null) {
                            // The rings piece receives the bridges that touch this mesa, and the
                            // spires piece receives lances computed from the same plan.
                            pieces.add(new OrazcaRings(plan, reach, bridges(plan)));
                            pieces.add(new OrazcaSpires(OrazcaLances.onRings(plan)));
                            // Great mesas also get the arch on their lowest tier.
                            if (OrazcaMesas.great(i, j)) {
                                // greatHall() later finds this piece to locate the plaza chest.
                                pieces.add(new ArchPiece(plan.cx(), plan.cz(), plan.ys()[0]));
                            }
                        } else {
                            // A built mesa without a plan still gets spires, placed by the mesa
                            // itself.
                            pieces.add(new OrazcaSpires(OrazcaLances.onMesa(i, j)));
                        }
                    }
                    // Each bridge is placed by the district holding its midpoint.
                    for (int[] n : ahead(i, j)) {
                        // The bridge is computed from this cell forward. Both ends' districts
                        // therefore evaluate the same call, and the midpoint test below picks
                        // exactly one of them.
                        // When the other cell also links forward to this one, only the smaller
                        // cell of the pair adds the bridge.
                        if (follows(n[0], n[1], i, j) && (n[0] < i || (n[0] == i && n[1] < j))) {
                            continue;
                        }
                        int[] e = bridge(i, j, n[0], n[1]);
                        if (e == null) {
                            continue;
                        }
                        // Integer division truncates toward zero, so a negative odd sum rounds
                        // toward zero rather than down.
                        int midX = (e[2] + e[5]) / 2;
                        int midZ = (e[3] + e[6]) / 2;
                        if (midX >= x0 && midX < x1 && midZ >= z0 && midZ < z1) {
                            pieces.add(new Bridge(e[2], e[3], e[4], e[5], e[6], e[7]));
                        }
                    }
                }
            }
        }
        // No pieces means no start for this chunk.
        if (pieces.isEmpty()) {
            return Optional.empty();
        }
        // The pieces list is built eagerly above, so the builder callback only copies it in order.
        return Optional.of(new GenerationStub(new BlockPos(mx, 92, mz), builder -> pieces.forEach(builder::addPiece)));
    }

    @Override
    public StructureType<?> type() {
        // Links this structure to the type registered for it.
        return ModStructures.ORAZCA.get();
    }

    /** Where the great hall's chest stands: the arch's chest, or the spot by a great pyramid's base. */
    public static Optional<BlockPos> greatHall(StructureStart start) {
        // Returns the first match in piece order. An ArchPiece gives its plaza chest. A great
        // tower gives two blocks west and north of its centre at base height, which is where
        // PyramidPiece places its chest.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof ArchPiece arch) {
                return Optional.of(arch.chest());
            }
            if (piece instanceof PyramidPiece tower && OrazcaMesas.great(tower.p.i(), tower.p.j())) {
                return Optional.of(new BlockPos(tower.p.x() - 2, tower.p.base(), tower.p.z() - 2));
            }
        }
        return Optional.empty();
    }

    static BlockState block(String id) {
        // The id is looked up in the vanilla namespace, and the block's default state is returned.
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id)).defaultBlockState();
    }

    /**
     * Writes only inside the chunk box passed to postProcess, so drawing never spills into chunks
     * that are not being generated. Flag 2 sends the change to clients without neighbour updates.
     */
    static void set(WorldGenLevel level, BoundingBox chunk, int x, int y, int z, BlockState state) {
        BlockPos pos = new BlockPos(x, y, z);
        if (chunk.isInside(pos)) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }

    /** Replaces any non-air block inside the chunk with cave air. */
    static void clear(WorldGenLevel level, BoundingBox chunk, int x, int y, int z) {
        // Existing air is left alone, so no write happens where nothing would change.
        BlockPos pos = new BlockPos(x, y, z);
        if (chunk.isInside(pos) && !level.getBlockState(pos).isAir()) {
            level.setBlock(pos, Blocks.CAVE_AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Fills downward with the state until solid ground is met, at most 96 blocks. */
    static void footing(WorldGenLevel level, BoundingBox chunk, int x, int y, int z, BlockState state) {
        // Only the starting position is tested against the chunk box. The fill stays in the same x
        // and z column, so it cannot leave the box sideways.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        if (!chunk.isInside(pos)) {
            return;
        }
        // Stops after 96 blocks or at the world's minimum height, whichever comes first.
        for (int n = 0; n < 96 && pos.getY() > level.getMinY(); n++) {
            BlockState here = level.getBlockState(pos);
            // Air, replaceable blocks such as plants, and any block holding fluid are overwritten.
            // The first solid, dry block ends the fill, and if the start itself is such a block
            // nothing is written.
            if (!here.isAir() && !here.canBeReplaced() && here.getFluidState().isEmpty()) {
                return;
            }
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            pos.move(Direction.DOWN);
        }
    }

    // -------- the shaft --------

    public static final class PyramidPiece extends StructurePiece {
        private final Pyramid p;
        private final boolean chest;

        public PyramidPiece(Pyramid p, boolean chest) {
            // The box extends six blocks past the shaft's half-width, one beyond the platform's
            // reach of half + 5. It runs from height 64 up to twenty blocks over the summit,
            // enough for the unit-scale arch or spire.
            super(ModStructures.ORAZCA_PYRAMID.get(), 0,
                    new BoundingBox(p.x() - p.half() - 6, 64, p.z() - p.half() - 6,
                            p.x() + p.half() + 6, p.summit() + 20, p.z() + p.half() + 6));
            this.p = p;
            this.chest = chest;
        }

        public PyramidPiece(CompoundTag tag) {
            super(ModStructures.ORAZCA_PYRAMID.get(), tag);
            // A tag missing its fields falls back to half 4 and summit half 2.
            this.p = new Pyramid(tag.getIntOr("i", 0), tag.getIntOr("j", 0),
                    tag.getIntOr("x", 0), tag.getIntOr("z", 0),
                    tag.getIntOr("base", 0), tag.getIntOr("half", 4), tag.getIntOr("top", 2));
            this.chest = tag.getBooleanOr("chest", false);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putInt("i", p.i());
            tag.putInt("j", p.j());
            tag.putInt("x", p.x());
            tag.putInt("z", p.z());
            tag.putInt("base", p.base());
            tag.putInt("half", p.half());
            // The summit half-width is stored under the key "top".
            tag.putInt("top", p.summitHalf());
            tag.putBoolean("chest", chest);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
            // The palette is resolved once per call, and every branch below picks from it.
            BlockState face = block("honeycomb_block");
            BlockState trim = block("cut_sandstone");
            BlockState carved = block("chiseled_sandstone");
            BlockState gold = Blocks.GOLD_BLOCK.defaultBlockState();
            BlockState jade = block("waxed_oxidized_cut_copper");
            BlockState moss = block("moss_block");
            BlockState mossCarpet = block("moss_carpet");
            BlockState paving = block("smooth_sandstone");
            BlockState paving2 = block("cut_sandstone");
            BlockState rail = block("sandstone_wall");
            BlockState air = Blocks.CAVE_AIR.defaultBlockState();
            BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
            BlockState lamp = Blocks.LANTERN.defaultBlockState();
            BlockState hanging = lamp.setValue(LanternBlock.HANGING, true);
            int h = p.half();
            int t = p.summitHalf();
            int height = p.height();
            int b = p.base();
            int s = p.summit();
            // The platform runs from the ring just outside the shaft's base out to this ring,
            // whose blocks are gold.
            int reach = h + 5;

            boolean arch = OrazcaMesas.great(p.i(), p.j());
            // About three towers in four get a waterfall.
            boolean falls = OrazcaMesas.unit(OrazcaMesas.hash(p.i() + 5, p.j() - 3), 6) < 0.75;
            // The waterfall springs from the ledge of a hashed storey above the first.
            int fallTier = 1 + (int) (OrazcaMesas.unit(OrazcaMesas.hash(p.i(), p.j() + 9), 8)
                    * Math.max(1, height / TIER_HEIGHT - 2));
            // fallTier ranges over 1 up to two below the storey count, with at least one choice.
            // fallY is the last layer of that storey, which is a ledge. For example, height 70
            // gives 5 storeys, so fallTier is 1 to 3, and fallTier 2 gives fallY 41.
            int fallY = fallTier * TIER_HEIGHT + TIER_HEIGHT - 1;
            // 0 is east (+x), 1 west, 2 south (+z) and 3 north. The % 4 keeps a draw of exactly 1
            // from producing 4.
            int fallSide = (int) (OrazcaMesas.unit(OrazcaMesas.hash(p.i() - 2, p.j() + 4), 3) * 4) % 4;

            // Only columns inside this chunk and within reach are visited, so each call draws just
            // its own share of the tower.
            for (int dx = Math.max(-reach, chunk.minX() - p.x()); dx <= Math.min(reach, chunk.maxX() - p.x()); dx++) {
                for (int dz = Math.max(-reach, chunk.minZ() - p.z()); dz <= Math.min(reach, chunk.maxZ() - p.z()); dz++) {
                    int x = p.x() + dx;
                    int z = p.z() + dz;
                    // Chebyshev distance, so every ring around the centre is a square.
                    int m = Math.max(Math.abs(dx), Math.abs(dz));

                    // The paved platform around the base, gold at its rim.
                    if (m > h + 1) {
                        // The (dx + dz) % 2 test stays a checkerboard for negative offsets,
                        // because Java's % gives -1 for odd negative sums and 0 for even ones.
                        footing(level, chunk, x, b - 1, z, (dx + dz) % 2 == 0 ? paving : paving2);
                        if (m == reach) {
                            set(level, chunk, x, b - 1, z, gold);
                        }
                        // Four layers of headroom are cleared above the platform.
                        for (int k = 0; k < 4; k++) {
                            clear(level, chunk, x, b + k, z);
                        }
                        continue;
                    }
                    footing(level, chunk, x, b - 1, z, paving);

                    for (int k = 0; k < height; k++) {
                        int r = p.radius(k);
                        // The last layer of each storey projects one block as a ledge, except for
                        // the top layer. Because this branch comes before the hollow test, the
                        // ledge layer is also a solid floor across the whole storey above.
                        boolean ledge = k % TIER_HEIGHT == TIER_HEIGHT - 1 && k < height - 1;
                        int limit = ledge ? r + 1 : r;
                        if (m > limit) {
                            // Outside the wall: a rail where the wall steps in at a new storey,
                            // gold with a lantern on the corners.
                            int below = p.radius(k - 1);
                            // The rail sits on the first layer of a storey, on the outer edge of
                            // the ledge below. For example, with half 14 the ledge at k 13 reaches
                            // ring 15, and the rail at k 14 stands on ring 15. m <= h + 1 keeps it
                            // within the shaft's footprint.
                            if (k > 0 && k % TIER_HEIGHT == 0 && m == below + 1 && m <= h + 1) {
                                boolean corner = Math.abs(dx) == m && Math.abs(dz) == m;
                                set(level, chunk, x, b + k, z, corner ? gold : rail);
                                if (corner) {
                                    set(level, chunk, x, b + k + 1, z, lamp);
                                }
                            }
                            continue;
                        }

                        BlockState state;
                        // The coordinate running along the face a block lies on: dx on the north
                        // and south faces, dz on the east and west ones. Windows and frames are
                        // spaced along it.
                        int au = m == Math.abs(dz) ? dx : dz;
                        if (dx == 0 && dz == 0) {
                            // The core column: shroomlight every sixth block.
                            state = k % 6 == 5 ? block("shroomlight") : carved;
                        } else if (dx == 0 && dz == 1) {
                            state = ladder; // the ladder up the core
                        } else if (ledge) {
                            // Rim blocks alternate jade on even storeys and trim on odd ones, and
                            // about 30% of ledge blocks near the edge turn to moss.
                            boolean rim = m == r + 1;
                            boolean mossy = OrazcaMesas.unit(OrazcaMesas.hash(x * 7L + k, z * 5L - k), 3) < 0.3;
                            state = rim ? (mossy ? moss : (k / TIER_HEIGHT) % 2 == 0 ? jade : trim)
                                    : (mossy && m > r - 2 ? moss : trim);
                        } else if (m <= r - 2) {
                            state = air; // the hollow interior
                        } else if (m == r - 1) {
                            int ai = m == Math.abs(dz) ? dx : dz;
                            // Inner-wall gaps at layers 5..7 of each storey, every six blocks
                            // along the face, line up with the outer windows. They are kept shut
                            // near the south door on the ground storey.
                            boolean opening = k % TIER_HEIGHT >= 5 && k % TIER_HEIGHT <= 7
                                    && Math.abs(ai) < r - 2 && Math.floorMod(ai + r, 6) == 0
                                    && !(dz == m && Math.abs(dx) <= 4 && k < TIER_HEIGHT);
                            state = opening ? air : trim; // inner wall, open behind the windows
                        } else {
                            // The first five layers of the south face, three wide, form the door.
                            boolean southGate = dz == r && Math.abs(dx) <= 1 && k < 5;
                            // Outer windows share the inner wall's spacing. Frame blocks sit one
                            // block either side of each window, at residues 1 and 5 of six.
                            boolean leavesOpen = k % TIER_HEIGHT >= 5 && k % TIER_HEIGHT <= 7
                                    && Math.abs(au) < r - 2 && Math.floorMod(au + r, 6) == 0
                                    && !(dz == r && Math.abs(dx) <= 4 && k < TIER_HEIGHT);
                            boolean frame = k % TIER_HEIGHT >= 5 && k % TIER_HEIGHT <= 7
                                    && Math.abs(au) < r - 1 && (Math.floorMod(au + r, 6) == 1 || Math.floorMod(au + r, 6) == 5);
                            // Cells within one block of both axes' edges form carved corner
                            // pillars, gold every seventh layer.
                            boolean corner = Math.abs(dx) >= r - 1 && Math.abs(dz) >= r - 1;
                            boolean spiral = false;
                            // Gold ring around the sea lantern at (0, 9) on the south face. For
                            // example, dx = 2, k = 9 lies at distance 2 and is gold, while the
                            // lantern itself at distance 0 is not.
                            if (dz == r && k >= 6 && k <= 12) {
                                double d = Math.hypot(dx, k - 9);
                                spiral = d >= 1.6 && d <= 2.6;
                            }
                            // The chain's order sets priority: the door, then gold jambs and
                            // lintel, the ring, the lantern, windows, frames, corners, and a jade
                            // band on layers 11..12 of each storey, with face blocks everywhere
                            // else.
                            state = southGate ? air
                                    : dz == r && Math.abs(dx) == 2 && k < 6 ? gold
                                    : dz == r && Math.abs(dx) <= 2 && k == 5 ? gold
                                    : spiral ? gold
                                    : dz == r && dx == 0 && k == 9 ? block("sea_lantern")
                                    : leavesOpen ? air
                                    : frame ? face
                                    : corner ? (k % 7 == 3 ? gold : carved)
                                    : (k % TIER_HEIGHT >= TIER_HEIGHT - 3 && k % TIER_HEIGHT <= TIER_HEIGHT - 2) ? jade
                                    : face;
                        }
                        // Clears the first five layers from the south wall three blocks inward,
                        // except gold. The core ladder is redrawn later by interiors().
                        if (dz >= r - 3 && Math.abs(dx) <= 1 && k < 5 && state != gold) {
                            state = air; // keep the south entrance passage open
                        }
                        if (state == air) {
                            clear(level, chunk, x, b + k, z);
                        } else {
                            set(level, chunk, x, b + k, z, state);
                        }
                        // The lantern goes one layer below the ledge at the inner corners. Layers
                        // run upward within each column, so no later pass clears it.
                        if (ledge && r - 3 >= 2 && Math.abs(dx) == r - 3 && Math.abs(dz) == r - 3) {
                            set(level, chunk, x, b + k - 1, z, hanging);
                        }
                    }
                }
            }

            // A waterfall springing from a ledge on one side of the tower.
            if (falls && fallY < height - 2) {
                int r = p.radius(fallY);
                // An offset of -2..2 along the chosen face.
                int off = (int) (OrazcaMesas.unit(OrazcaMesas.hash(p.i() + 1, p.j() + 1), 12) * 5) - 2;
                int fx = p.x() + (fallSide == 0 ? r + 1 : fallSide == 1 ? -(r + 1) : off);
                int fz = p.z() + (fallSide == 2 ? r + 1 : fallSide == 3 ? -(r + 1) : off);
                // The spring sits one block above the ledge rim.
                BlockPos spring = new BlockPos(fx, b + fallY + 1, fz);
                if (chunk.isInside(spring)) {
                    level.setBlock(spring, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                    // A scheduled fluid tick starts the water flowing, since flag 2 triggers no
                    // neighbour updates.
                    level.scheduleTick(spring, Fluids.WATER, 5);
                }
            }

            // Vines hanging under the storey ledges.
            for (int tier = 1; tier * TIER_HEIGHT < height - 2; tier++) {
                int k = tier * TIER_HEIGHT - 1;
                int r = p.radius(k);
                for (int a = -r + 2; a <= r - 2; a++) {
                    for (int side = 0; side < 4; side++) {
                        // About 12% of positions along each side start a vine.
                        if (OrazcaMesas.unit(OrazcaMesas.hash(p.x() + a * 13L + side, p.z() + k * 7L), 10) > 0.12) {
                            continue;
                        }
                        // 2D data values 0..3 give south, west, north and east. The vine column is
                        // one block out past r, under the ledge rim and against the storey's outer
                        // wall.
                        Direction out = Direction.from2DDataValue(side);
                        int vx = p.x() + (out.getAxis() == Direction.Axis.X ? out.getStepX() * (r + 1) : a);
                        int vz = p.z() + (out.getAxis() == Direction.Axis.Z ? out.getStepZ() * (r + 1) : a);
                        // Vines are 2 to 5 blocks long and fill only air, so they never replace
                        // wall or rail.
                        int len = 2 + (int) (OrazcaMesas.unit(OrazcaMesas.hash(vx, vz), 14) * 4);
                        for (int n = 1; n <= len; n++) {
                            BlockPos pos = new BlockPos(vx, b + k - n, vz);
                            if (chunk.isInside(pos) && level.getBlockState(pos).isAir()) {
                                level.setBlock(pos, Blocks.VINE.defaultBlockState()
                                        .setValue(VineBlock.getPropertyForFace(out.getOpposite()), true), Block.UPDATE_CLIENTS);
                            }
                        }
                    }
                }
            }

            // The summit cap with the ladder hole and corner posts, then the arch or a gilded spire.
            for (int dx = -t - 1; dx <= t + 1; dx++) {
                for (int dz = -t - 1; dz <= t + 1; dz++) {
                    int x = p.x() + dx;
                    int z = p.z() + dz;
                    boolean hole = dx == 0 && dz == 1;
                    set(level, chunk, x, s, z,
                            hole ? ladder : (dx + dz) % 2 == 0 ? carved : trim);
                    if (Math.abs(dx) <= t && Math.abs(dz) <= t) {
                        boolean corner = Math.abs(dx) == t && Math.abs(dz) == t;
                        // Corner posts rise four blocks with gold on top. Cells between them are
                        // cleared to the same height, leaving an open room.
                        for (int k = 1; k <= 4; k++) {
                            if (corner) {
                                set(level, chunk, x, s + k, z, k == 4 ? gold : trim);
                            } else {
                                clear(level, chunk, x, s + k, z);
                            }
                        }
                        // Non-arch towers get a slab roof at s + 5 with a jade edge.
                        if (!arch) {
                            set(level, chunk, x, s + 5, z,
                                    Math.max(Math.abs(dx), Math.abs(dz)) == t ? jade : block("smooth_sandstone_slab"));
                        }
                    }
                }
            }
            // Great towers get the unit-scale arch on the summit. The rest get a gold block and
            // two end rods on the roof, with a lantern hanging beneath the roof slab.
            if (arch) {
                arch(level, chunk, p.x(), p.z(), s);
            } else {
                set(level, chunk, p.x(), s + 6, p.z(), gold);
                set(level, chunk, p.x(), s + 7, p.z(), block("end_rod"));
                set(level, chunk, p.x(), s + 8, p.z(), block("end_rod"));
                set(level, chunk, p.x(), s + 4, p.z(), hanging);
            }
            // Lanterns on the ground floor at the inner corners h - 3 from the centre. They are
            // placed after the shaft loop so that its clearing does not remove them.
            if (h - 3 > 2) {
                for (int[] c : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
                    set(level, chunk, p.x() + c[0] * (h - 3), b, p.z() + c[1] * (h - 3), lamp);
                }
            }

            // Runs after the walls, so rooms are placed into the hollow storeys and the core is
            // redrawn on top of them.
            interiors(level, chunk, random);

            // Same spot that greatHall() reports.
            if (chest && h - 3 > 2) {
                BlockPos pos = new BlockPos(p.x() - 2, b, p.z() - 2);
                if (chunk.isInside(pos)) {
                    level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
                    RandomizableContainer.setBlockEntityLootTable(level, random, pos, LOOT);
                }
            }
        }

        /**
         * Places a themed room template in every storey, the widest variant that fits the
         * storey's wall, then redraws the core column and its ladder.
         */
        private void interiors(WorldGenLevel level, BoundingBox chunk, RandomSource random) {
            // Templates are resolved through the server's template manager.
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager manager =
                    level.getLevel().getServer().getStructureManager();
            int height = p.height();
            int b = p.base();
            // One room per storey, skipping any storey that starts within two layers of the top.
            for (int tier = 0; tier * TIER_HEIGHT < height - 2; tier++) {
                String kind = storeyKind(p, tier);
                java.util.Optional<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate> template =
                        java.util.Optional.empty();
                // Try widths from the storey's inner width downward.
                int w = p.radius(tier * TIER_HEIGHT) - 2;
                while (w >= 2 && template.isEmpty()) {
                    template = manager.get(Identifier.fromNamespaceAndPath("renbefen", "ixalan/orazca/" + kind + "_w" + w));
                    w--;
                }
                // With no template in any width, the storey stays empty.
                if (template.isEmpty()) {
                    continue;
                }
                // Half of the template's x size. Placing from p.x() - half and p.z() - half
                // centres an odd-sized room on the core.
                int half = (template.get().getSize().getX() - 1) / 2;
                // The room is centred on the core, from just below the storey floor up to under
                // the next storey, and clipped to this chunk.
                int y0 = b + tier * TIER_HEIGHT - 1;
                int top = Math.min(b + tier * TIER_HEIGHT + TIER_HEIGHT - 2, b + height - 1);
                // The template's box is clipped to this chunk. An empty overlap skips the
                // placement.
                int x0 = Math.max(chunk.minX(), p.x() - half);
                int x1 = Math.min(chunk.maxX(), p.x() + half);
                int z0 = Math.max(chunk.minZ(), p.z() - half);
                int z1 = Math.min(chunk.maxZ(), p.z() + half);
                int ya = Math.max(chunk.minY(), y0);
                int yb = Math.min(chunk.maxY(), top);
                if (x0 > x1 || z0 > z1 || ya > yb) {
                    continue;
                }
                BlockPos origin = new BlockPos(p.x() - half, y0, p.z() - half);
                // setBoundingBox limits the template's writes to the clipped box, so each chunk
                // places only its own part of the room.
                template.get().placeInWorld(level, origin, origin,
                        new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
                                .setBoundingBox(new BoundingBox(x0, ya, z0, x1, yb, z1)),
                        random, 2);
            }
            // The core column and ladder through every storey.
            BlockState carved = block("chiseled_sandstone");
            BlockState glow = block("shroomlight");
            BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
            for (int k = 0; k < height; k++) {
                set(level, chunk, p.x(), b + k, p.z(), k % 6 == 5 ? glow : carved);
                set(level, chunk, p.x(), b + k, p.z() + 1, ladder);
            }
        }
    }

    /**
     * A callback that draws one design cell of the arch at design coordinates.
     */
    interface Put {
        void at(int dx, int y, int dz, BlockState state);
    }

    /** Room themes for the storeys above the ground hall. */
    static final String[] THEMES = {"shrine", "codex", "garden"};

    /** The room kind of a storey: the ground storey is the hall, higher ones pick a theme by hash. */
    static String storeyKind(Pyramid p, int tier) {
        // Templates are looked up by kind and width, so storey 0 always asks for hall rooms.
        if (tier == 0) {
            return "hall";
        }
        // The % THEMES.length keeps a draw of exactly 1 from indexing past the array.
        return THEMES[(int) (OrazcaMesas.unit(OrazcaMesas.hash(p.i() * 7L + tier, p.j() - tier), 9) * THEMES.length)
                % THEMES.length];
    }

    // -------- the arch --------

    /** Draws the summit arch at unit scale. */
    static void arch(WorldGenLevel level, BoundingBox chunk, int px, int pz, int s) {
        // The tower summit draws the arch at unit scale, and ArchPiece draws it at SCALE.
        arch(level, chunk, px, pz, s, 1);
    }

    /**
     * The gate arch above floor {@code s}, centred on {@code px/pz}: stepped jambs around a gate
     * opening, a gilded sun disc behind it, a finial on top and curved copper horns at both
     * sides. Every unit of the design is drawn as a {@code scale}-sized cube.
     */
    static void arch(WorldGenLevel level, BoundingBox chunk, int px, int pz, int s, int scale) {
        // One unit in the design is `scale` blocks in the world; a null state clears.
        Put put = (dx, y, dz, state) -> {
            // Design cell (dx, y, dz) fills a scale-sized cube whose lowest corner is at px +
            // dx*scale, s + 1 + (y - 1)*scale, pz + dz*scale. Design row 1 therefore starts just
            // above floor s. For example, at scale 2, dx = -5 and y = 3 cover x px-10..px-9 and
            // heights s+5..s+6.
            for (int a = 0; a < scale; a++) {
                for (int b = 0; b < scale; b++) {
                    for (int c = 0; c < scale; c++) {
                        int x = px + dx * scale + a;
                        int yy = s + 1 + (y - 1) * scale + b;
                        int z = pz + dz * scale + c;
                        if (state == null) {
                            clear(level, chunk, x, yy, z);
                        } else {
                            set(level, chunk, x, yy, z, state);
                        }
                    }
                }
            }
        };
        // Resolved once per call and shared by every part of the design.
        BlockState face = block("yellow_terracotta");
        BlockState carved = block("chiseled_sandstone");
        BlockState trim = block("cut_sandstone");
        BlockState gold = Blocks.GOLD_BLOCK.defaultBlockState();
        BlockState jade = block("waxed_oxidized_cut_copper");
        BlockState rod = block("end_rod");
        BlockState glow = block("sea_lantern");

        // The gate opening: three wide up to 5, one wide up to 7.
        java.util.function.BiPredicate<Integer, Integer> gateAt = (x, y) ->
                y >= 1 && ((Math.abs(x) <= 1 && y <= 5) || (x == 0 && y <= 7));

        // The stepped body, three deep, with carved edges, trim courses and a gold frame around the opening.
        for (int dx = -5; dx <= 5; dx++) {
            for (int y = 1; y <= 13; y++) {
                int half = y <= 4 ? 5 : y <= 8 ? 4 : y <= 11 ? 3 : 1;
                if (Math.abs(dx) > half) {
                    continue;
                }
                boolean gate = gateAt.test(dx, y);
                boolean frame = !gate && (gateAt.test(dx - 1, y) || gateAt.test(dx + 1, y)
                        || gateAt.test(dx, y - 1) || gateAt.test(dx, y + 1));
                for (int dz = -1; dz <= 1; dz++) {
                    BlockState state = frame ? gold
                            : (Math.abs(dx) == half || y == 1) ? carved
                            : (y == 4 || y == 8 || y == 11) ? trim : face;
                    put.at(dx, y, dz, gate ? null : state);
                }
            }
        }

        // The sun disc behind the arch: gold ring and rays, honeycomb centre with a lantern eye.
        for (int dx = -4; dx <= 4; dx++) {
            for (int y = -4; y <= 4; y++) {
                double d = Math.hypot(dx, y);
                boolean ring = d >= 1.7 && d <= 2.7;
                boolean ray = (Math.abs(dx) <= 0 && Math.abs(y) >= 3) || (Math.abs(y) == 0 && Math.abs(dx) >= 3)
                        || (Math.abs(dx) == Math.abs(y) && Math.abs(dx) >= 2 && Math.abs(dx) <= 3);
                if (ring || ray) {
                    put.at(dx, 10 + y, 2, gold);
                } else if (d < 1.7) {
                    put.at(dx, 10 + y, 2, (dx == 0 && y == 0) ? glow : block("honeycomb_block"));
                }
            }
        }

        // The finial on top: a gold block, then rods, with a gold shaft at larger scales.
        put.at(0, 14, 0, gold);
        for (int k = 15; k <= 17; k++) {
            put.at(0, k, 0, scale > 1 ? gold : rod);
        }
        if (scale > 1) {
            put.at(0, 18, 0, rod);
        }

        // Side posts of trim and gold topped by rods, and a copper horn curving out from each side.
        for (int side = -1; side <= 1; side += 2) {
            for (int k = 1; k <= 2; k++) {
                put.at(side * 6, k, 0, trim);
            }
            for (int k = 3; k <= 8; k++) {
                put.at(side * 6, k, 0, gold);
            }
            put.at(side * 6, 9, 0, rod);
            put.at(side * 6, 10, 0, rod);
            // The horn bulges out by round(2.2 sin(πk/9)). That is 0 at k 0 and 9, 1 at k 1 and 2,
            // and 2 at k 3..6, so it spans dx 5 to 7. Horns are drawn after the posts, so where a
            // horn crosses a post at dz 0 the jade replaces the gold.
            for (int k = 0; k <= 9; k++) {
                int out = (int) Math.round(2.2 * Math.sin(Math.PI * k / 9));
                for (int dz = 0; dz <= 1; dz++) {
                    put.at(side * (5 + out), 3 + k, dz, (k == 0 || k == 9) ? gold : jade);
                }
            }
        }
    }

    /** A paved plaza with the arch at double scale and a treasure chest. */
    public static final class ArchPiece extends StructurePiece {
        /**
         * Arch scale for the plaza. At scale 2 the design's top row reaches about 36 blocks above
         * the plaza, inside this piece's box.
         */
        public static final int SCALE = 2;
        /**
         * The plaza's half-extents along x and z. The rim at these distances is gold.
         */
        public static final int HALF_X = 18;
        public static final int HALF_Z = 13;
        private final int x;
        private final int z;
        private final int y;

        public ArchPiece(int x, int z, int y) {
            super(ModStructures.ORAZCA_ARCH.get(), 0,
                    new BoundingBox(x - HALF_X, y - 4, z - HALF_Z, x + HALF_X,
                        y + 38 + SCALE, z + HALF_Z));
            this.x = x;
            this.z = z;
            this.y = y;
        }

        public ArchPiece(CompoundTag tag) {
            super(ModStructures.ORAZCA_ARCH.get(), tag);
            this.x = tag.getIntOr("x", 0);
            this.z = tag.getIntOr("z", 0);
            this.y = tag.getIntOr("y", 0);
        }

        /** Where the plaza's treasure chest stands. */
        public BlockPos chest() {
            // Nine blocks south of the centre, past the arch's footprint, which at scale 2 reaches
            // only a few blocks along z.
            return new BlockPos(x - 4, y + 1, z + 9);
        }

        /** The fixed arrival point at the great arch. */
        public static BlockPos arrival() {
            // A fixed position that does not depend on this piece's fields.
            return new BlockPos(-800, 258, -214);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putInt("x", x);
            tag.putInt("z", z);
            tag.putInt("y", y);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
            BlockState paving = block("smooth_sandstone");
            BlockState paving2 = block("cut_sandstone");
            BlockState gold = Blocks.GOLD_BLOCK.defaultBlockState();
            // Only plaza columns inside this chunk are drawn.
            for (int px = Math.max(chunk.minX(), x - HALF_X); px <= Math.min(chunk.maxX(), x + HALF_X); px++) {
                for (int pz = Math.max(chunk.minZ(), z - HALF_Z); pz <= Math.min(chunk.maxZ(), z + HALF_Z); pz++) {
                    boolean rim = Math.abs(px - x) == HALF_X || Math.abs(pz - z) == HALF_Z;
                    // Footing fills down from the plaza level to the ground. The set on the next
                    // line then replaces the top block with the rim or checkerboard.
                    footing(level, chunk, px, y, pz, paving2);
                    set(level, chunk, px, y, pz, rim ? gold
                            : Math.floorMod(px + pz, 2) == 0 ? paving : paving2);
                    // Four layers of headroom are cleared above the plaza.
                    for (int k = 1; k <= 4; k++) {
                        clear(level, chunk, px, y + k, pz);
                    }
                }
            }
            // One lantern just inside each plaza corner.
            for (int[] c : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
                set(level, chunk, x + c[0] * 17, y + 1, z + c[1] * 12, Blocks.LANTERN.defaultBlockState());
            }

            // The arch stands on the plaza level, so its first row is at y + 1.
            arch(level, chunk, x, z, y, SCALE);
            BlockPos at = chest();
            // The chest is placed after the arch so that the arch's clearing cannot remove it.
            if (chunk.isInside(at)) {
                level.setBlock(at, Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
                RandomizableContainer.setBlockEntityLootTable(level, random, at, LOOT);
            }
        }
    }

    // -------- the bridges --------

    /**
     * A straight paved bridge between two points: a three-wide deck that climbs by stairs,
     * side rails with gold lantern posts, and piers down to the ground along low spans.
     */
    public static final class Bridge extends StructurePiece {
        /**
         * The two deck ends as x, z and y. Together they are the piece's only saved state.
         */
        private final int ax;
        private final int az;
        private final int ay;
        private final int bx;
        private final int bz;
        private final int by;

        public Bridge(int ax, int az, int ay, int bx, int bz, int by) {
            this(new int[]{ax, az, ay, bx, bz, by});
        }

        private Bridge(int[] e) {
            // The box extends three blocks sideways for the deck and rails, two below the lower
            // end for the underside and pier tops, and three above the higher end for the cleared
            // headroom.
            super(ModStructures.ORAZCA_BRIDGE.get(), 0,
                    new BoundingBox(Math.min(e[0], e[3]) - 3, Math.min(e[2], e[5]) - 2,
                            Math.min(e[1], e[4]) - 3, Math.max(e[0], e[3]) + 3,
                            Math.max(e[2], e[5]) + 3, Math.max(e[1], e[4]) + 3));
            this.ax = e[0];
            this.az = e[1];
            this.ay = e[2];
            this.bx = e[3];
            this.bz = e[4];
            this.by = e[5];
        }

        public Bridge(CompoundTag tag) {
            super(ModStructures.ORAZCA_BRIDGE.get(), tag);
            this.ax = tag.getIntOr("ax", 0);
            this.az = tag.getIntOr("az", 0);
            this.ay = tag.getIntOr("ay", 0);
            this.bx = tag.getIntOr("bx", 0);
            this.bz = tag.getIntOr("bz", 0);
            this.by = tag.getIntOr("by", 0);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putInt("ax", ax);
            tag.putInt("az", az);
            tag.putInt("ay", ay);
            tag.putInt("bx", bx);
            tag.putInt("bz", bz);
            tag.putInt("by", by);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
            // The deck runs along the longer axis, with ties going to x. steps is the Chebyshev
            // length, so every step advances one block along that axis.
            boolean alongX = Math.abs(bx - ax) >= Math.abs(bz - az);
            int steps = Math.max(Math.abs(bx - ax), Math.abs(bz - az));
            Direction forward = alongX
                    ? (bx >= ax ? Direction.EAST : Direction.WEST)
                    : (bz >= az ? Direction.SOUTH : Direction.NORTH);
            BlockState deck = block("smooth_sandstone");
            BlockState rail = block("sandstone_wall");
            BlockState post = Blocks.GOLD_BLOCK.defaultBlockState();
            BlockState under = block("cut_sandstone");
            // Each step rounds its position toward the straight line. For example, from (0, 0) to
            // (10, 4), step 5 lands on x 5, z 2.
            for (int n = 0; n <= steps; n++) {
                int y = y(n, steps);
                int prev = y(n - 1, steps);
                int next = y(n + 1, steps);
                int x = ax + Math.round((float) (bx - ax) * n / Math.max(1, steps));
                int z = az + Math.round((float) (bz - az) * n / Math.max(1, steps));
                // Stairs where the deck height changes from the neighbouring step.
                BlockState walk = deck;
                // A rise from the previous step gets a stair facing forward, and a drop to the
                // next step gets one facing back, so both approaches climb onto the higher part.
                if (n > 0 && prev < y) {
                    walk = block("smooth_sandstone_stairs").setValue(StairBlock.FACING, forward);
                } else if (n < steps && next < y) {
                    walk = block("smooth_sandstone_stairs").setValue(StairBlock.FACING, forward.getOpposite());
                }
                // The middle three columns are deck with an underside and three cleared blocks
                // above. The outer two get a rail, which is left off at the first and last steps
                // so the ends open onto the mesas.
                for (int w = -2; w <= 2; w++) {
                    int px = alongX ? x : x + w;
                    int pz = alongX ? z + w : z;
                    if (Math.abs(w) <= 1) {
                        set(level, chunk, px, y, pz, walk);
                        set(level, chunk, px, y - 1, pz, under);
                        for (int k = 1; k <= 3; k++) {
                            clear(level, chunk, px, y + k, pz);
                        }
                    } else if (n > 0 && n < steps) {
                        set(level, chunk, px, y, pz, under);
                        // A gold post with a lantern on every sixth step, starting at step 3.
                        boolean postHere = n % 6 == 3;
                        set(level, chunk, px, y + 1, pz, postHere ? post : rail);
                        if (postHere) {
                            set(level, chunk, px, y + 2, pz, Blocks.LANTERN.defaultBlockState());
                        }
                    }
                }
                // Piers down to the ground every twelve steps while the deck is low enough.
                if (n % 12 == 6 && y - 72 < 48) {
                    for (int w = -1; w <= 1; w += 2) {
                        footing(level, chunk, alongX ? x : x + w, y - 2, alongX ? z + w : z, under);
                    }
                }
            }
        }

        /** Deck height at step {@code n}, linear between the two ends. */
        private int y(int n, int steps) {
            // Clamping makes steps beyond either end read that end's height, so the first and last
            // steps never see a rise and get no stairs. For example, heights 100 to 110 over 20
            // steps give 103 at step 5, since 2.5 rounds up.
            n = Math.clamp(n, 0, steps);
            return ay + Math.round((float) (by - ay) * n / Math.max(1, steps));
        }
    }
}
