/*
 * Paints a rock mass around a placed building's footprint, in one of two modes chosen by footing.
 * The piece keeps the building's template id, rotation, origin and x/z box, and on first paint
 * builds a Footprint from them with a margin equal to its own box margin, so every column it
 * visits has distance and bottom values. Noise seeded from the piece's seed shapes edges and
 * depths, and body blocks come from a position hash. Each chunk therefore paints its own share of
 * the mass, and the shares join without seams. All state is written to and read back from NBT
 * field by field.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModStructures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * A rock mass shaped around a building's footprint: either a floating island hung
 * under the building, or, as a footing, rock filled from the ground up to the
 * building's level and falling away with distance from it.
 */
public final class IslandPiece extends StructurePiece implements PieceBeardifierModifier {
    /** How far out from the building's own footprint a footing may reach. */
    private static final int BANK = 20;
    private static final int RIM = 5;

    /**
     * topY is the crest; depth limits how far a footing fills below it and scales how far an
     * island hangs.
     */
    private final int topY, depth;
    private final long seed;
    private final boolean footing;
    /**
     * Placed on the highest block of a column when air is above it.
     */
    private final BlockState top;
    /** One entry is a uniform body; several are picked per block from a hash of the position. */
    private final List<BlockState> body;

    /** The building the mass is built around, re-read from the template at paint time. */
    private final Identifier template;
    private final Rotation rotation;
    private final BlockPos origin;
    private final BoundingBox building;
    /**
     * Built lazily on first paint and reused by later chunks; volatile so a grid built in one call
     * is visible to calls on other threads. It is not saved.
     */
    private volatile Footprint shape;

    public record Island(BlockState top, List<BlockState> body, int depth) {
        /**
         * In data, body may be a list of 1 to 8 states or a single state read as a one-element
         * list; depth defaults to 16 and must lie in 4..96.
         */
        private static final Codec<List<BlockState>> BODY = Codec.withAlternative(
            BlockState.CODEC.listOf(1, 8), BlockState.CODEC.xmap(List::of, List::getFirst));
        public static final Codec<Island> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockState.CODEC.fieldOf("top").forGetter(Island::top),
            BODY.fieldOf("body").forGetter(Island::body),
            Codec.intRange(4, 96).optionalFieldOf("depth", 16).forGetter(Island::depth)
        ).apply(i, Island::new));
    }

    /**
     * @param topY the mass's crest
     */
    public IslandPiece(Island island, LandmarkPiece building, Identifier template, int topY, long seed, boolean footing) {
        // The piece box is derived from the building box before super runs, hence the static
        // helper.
        super(ModStructures.ISLAND.get(), 0, box(building.getBoundingBox(), topY, island.depth(), footing));
        this.topY = topY;
        this.depth = island.depth();
        this.seed = seed;
        this.footing = footing;
        this.top = island.top();
        this.body = island.body();
        this.template = template;
        // Rotation, origin and box are copied so the footprint can be rebuilt after a reload
        // without the building piece.
        this.rotation = building.getRotation();
        this.origin = building.getPosition();
        this.building = building.getBoundingBox();
    }

    public IslandPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ModStructures.ISLAND.get(), tag);
        this.topY = tag.getIntOr("top_y", 0);
        this.depth = tag.getIntOr("depth", 16);
        this.seed = tag.getLongOr("seed", 0);
        this.footing = tag.getBooleanOr("footing", false);
        Registry<Block> blocks = context.registryAccess().lookupOrThrow(Registries.BLOCK);
        this.top = NbtUtils.readBlockState(blocks, tag.getCompoundOrEmpty("top"));
        List<BlockState> mix = new ArrayList<>();
        // At least one body is read, even when the count is missing or zero.
        int n = Math.max(1, tag.getIntOr("bodies", 1));
        // The first body uses key body, the rest body1, body2 and so on, matching the save method.
        for (int i = 0; i < n; i++) mix.add(NbtUtils.readBlockState(blocks, tag.getCompoundOrEmpty(i == 0 ? "body" : "body" + i)));
        this.body = List.copyOf(mix);
        // tryParse may give null for an unparsable id; postProcess then paints nothing.
        this.template = Identifier.tryParse(tag.getStringOr("template", "minecraft:empty"));
        Rotation turned = Rotation.NONE;
        for (Rotation r : Rotation.values()) if (r.getSerializedName().equals(tag.getStringOr("rotation", "none"))) turned = r;
        this.rotation = turned;
        this.origin = new BlockPos(tag.getIntOr("ox", 0), tag.getIntOr("oy", 0), tag.getIntOr("oz", 0));
        // Only x and z are stored, and Footprint reads only the box's x and z extent, so y is left
        // at 0.
        this.building = new BoundingBox(tag.getIntOr("bx0", 0), 0, tag.getIntOr("bz0", 0), tag.getIntOr("bx1", 0), 0, tag.getIntOr("bz1", 0));
    }

    private static BoundingBox box(BoundingBox b, int topY, int depth, boolean footing) {
        // This margin must equal the one postProcess passes to Footprint.of, so the grid and this
        // box cover the same columns. Example with topY 80 and depth 16: a footing spans y 64..80,
        // an island y 36 up to the building's top.
        int m = footing ? 22 : 7;
        return new BoundingBox(b.minX() - m, footing ? topY - depth : topY - depth * 2 - 12, b.minZ() - m,
            b.maxX() + m, footing ? topY : b.maxY(), b.maxZ() + m);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("top_y", topY);
        tag.putInt("depth", depth);
        tag.putLong("seed", seed);
        tag.putBoolean("footing", footing);
        tag.put("top", NbtUtils.writeBlockState(top));
        tag.putInt("bodies", body.size());
        // The count is stored so the loader knows how many body keys to read.
        for (int i = 0; i < body.size(); i++) tag.put(i == 0 ? "body" : "body" + i, NbtUtils.writeBlockState(body.get(i)));
        tag.putString("template", String.valueOf(template));
        tag.putString("rotation", rotation.getSerializedName());
        tag.putInt("ox", origin.getX());
        tag.putInt("oy", origin.getY());
        tag.putInt("oz", origin.getZ());
        tag.putInt("bx0", building.minX());
        tag.putInt("bz0", building.minZ());
        tag.putInt("bx1", building.maxX());
        tag.putInt("bz1", building.maxZ());
    }

    @Override
    public BoundingBox getBeardifierBox() { return boundingBox; }

    /**
     * The box is reported to the beardifier with no adjustment and a zero delta.
     */
    @Override
    public TerrainAdjustment getTerrainAdjustment() { return TerrainAdjustment.NONE; }

    @Override
    public int getGroundLevelDelta() { return 0; }

    /** A uniform body is that block; otherwise one is picked from a hash of the position and seed. */
    private BlockState body(int x, int y, int z) {
        // The hash depends only on position and seed, so a block gets the same state whichever
        // chunk paints it; floorMod keeps the index non-negative.
        return body.size() == 1 ? body.getFirst()
            : body.get(Math.floorMod(Mth.getSeed(x, y, z) ^ seed, body.size()));
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
        // With no template there is no footprint to build around.
        if (template == null) return;
        Footprint f = shape;
        if (f == null) {
            // The margin must match the one used in box().
            f = Footprint.of(level.getLevel().getServer().getStructureManager(), template, rotation, origin, building, footing ? 22 : 7);
            shape = f;
        }
        // Recreated on each call from the same seed, so every chunk samples the same noise field.
        ImprovedNoise noise = new ImprovedNoise(new LegacyRandomSource(seed));

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only columns inside both this chunk and the piece box are painted; y is clamped per
        // column below.
        for (int x = Math.max(chunk.minX(), boundingBox.minX()); x <= Math.min(chunk.maxX(), boundingBox.maxX()); x++) {
            for (int z = Math.max(chunk.minZ(), boundingBox.minZ()); z <= Math.min(chunk.maxZ(), boundingBox.maxZ()); z++) {
                if (footing) footingColumn(level, chunk, f, noise, p, x, z);
                else islandColumn(level, chunk, f, noise, p, x, z);
            }
        }
    }

    /** Hangs a column of the island under the building, deepest towards the footprint's centre. */
    private void islandColumn(WorldGenLevel level, BoundingBox chunk, Footprint f, ImprovedNoise noise, BlockPos.MutableBlockPos p, int x, int z) {
        // How far beyond its own footprint a column may stand: the rim is ragged.
        double rim = 1.6 + 1.4 * noise.noise(x * 0.11, 0, z * 0.11) + 0.7 * noise.noise(x * 0.3, 5, z * 0.3);
        float out = f.outside(x, z);
        // Columns farther out than the ragged rim are left alone, and so are off-grid columns,
        // since outside() returns Float.MAX_VALUE there.
        if (out > rim) return;
        // The column starts just below the building's lowest block and steps down outside the footprint.
        int under = f.bottom(x, z);
        // No bottom is known, as happens when the template has no blocks.
        if (under == Integer.MIN_VALUE) return;
        // Example: a column 2 cells outside the footprint starts 3 below the bottom spread to it,
        // and a column on the footprint starts 1 below.
        int colTop = under - 1 - Math.round(out);
        // inner is 0 at the footprint edge and beyond, rising to 1 at 80% of the deepest inside
        // distance, with a divisor of at least 3. Example: deepest 10 gives a divisor of 8, so
        // inside 4 gives 0.5.
        double inner = Math.min(1, f.inside(x, z) / Math.max(3, f.deepest * 0.8));
        // Example with depth 16, inner 1 and noise 0: 1.5 + 16 * 1.0 = 17.5, rounded to 18 blocks.
        // Off the footprint inner is 0, leaving 1.5, which rounds to 2.
        double d = 1.5 + depth * Math.pow(inner, 0.6) * (0.55 + 0.45 * (noise.noise(x * 0.16, 40, z * 0.16) + 1));
        // Occasional drips hang further down.
        double drip = noise.noise(x * 0.5, 80, z * 0.5);
        // Drips are longest toward the centre but keep at least 20% of their length out at the
        // rim.
        if (drip > 0.45) d += (drip - 0.45) * 40 * Math.max(0.2, inner);
        int bottom = colTop - Math.max(1, (int) Math.round(d));
        // Clamped to the chunk, so each call writes only there; the call for the neighbouring
        // chunk paints the rest of the column.
        for (int y = Math.max(bottom, chunk.minY()); y <= Math.min(colTop, chunk.maxY()); y++) {
            p.set(x, y, z);
            BlockState here = level.getBlockState(p);
            // Existing solid blocks are kept, and the loop carries on past them.
            if (!here.isAir() && !here.canBeReplaced()) continue;
            // The top block under open air gets the top state.
            boolean open = y == colTop && level.getBlockState(p.set(x, y + 1, z)).isAir();
            // p was moved up to test the block above, so it is set back to y before placing.
            level.setBlock(p.set(x, y, z), open ? top : body(x, y, z), Block.UPDATE_CLIENTS);
        }
    }

    /** Fills from the ground up to a cap that falls away with distance from the footprint. */
    private void footingColumn(WorldGenLevel level, BoundingBox chunk, Footprint f, ImprovedNoise noise, BlockPos.MutableBlockPos p, int x, int z) {
        // Ragged allowance subtracted from the outside distance before the bank starts to fall.
        double rag = 1.0 + 0.9 * noise.noise(x * 0.12, 0, z * 0.12);
        double past = Math.max(0, f.outside(x, z) - rag);
        // BANK limits how far the footing spreads; off-grid columns also stop here because outside
        // is Float.MAX_VALUE.
        if (past > BANK) return;
        // Example: 10 cells out with rag 1 and slope noise 0 gives past 9 and a cap 12 below topY,
        // since 9 * 1.3 = 11.7.
        int cap = topY - (int) Math.round(past * (1.3 + 0.4 * noise.noise(x * 0.13, 30, z * 0.13)));

        // OCEAN_FLOOR_WG ignores fluids, so a footing also builds up from a sea or lake bed.
        int ground = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
        // Ground already above the cap needs no fill.
        if (ground > cap) return;
        int last = Integer.MIN_VALUE;
        // Filling never starts below topY - depth, so over low ground the footing begins at that
        // level instead of at the ground.
        for (int y = Math.max(ground, Math.max(topY - depth, chunk.minY())); y <= Math.min(cap, chunk.maxY()); y++) {
            p.set(x, y, z);
            BlockState here = level.getBlockState(p);
            // Unlike the island, filling stops at the first solid block, so this column gets
            // nothing above it within this chunk.
            if (!here.isAir() && !here.canBeReplaced()) break;
            level.setBlock(p, body(x, y, z), Block.UPDATE_CLIENTS);
            last = y;
        }
        // last is the highest block placed; it takes the top state only when air is above it, so a
        // column ending under a solid block keeps its body state.
        if (last != Integer.MIN_VALUE && level.getBlockState(p.set(x, last + 1, z)).isAir()) level.setBlock(p.set(x, last, z), top, Block.UPDATE_CLIENTS);
    }
}
