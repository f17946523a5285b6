/*
 * Generates terrain shapes for the planes as world-generation features. Each shape is a Feature
 * subclass paired with a configuration record that a codec reads from data. Most features take a
 * working centre from the chunk origin with centred and find a surface height with ground or
 * floorUnder. They then roll sizes from the context's random source and return false when the site
 * is unsuitable; otherwise they write blocks with client updates, filtered by inReach so only the
 * origin's chunk and the eight around it are touched. Two features place structure templates
 * clipped to that same three-by-three chunk box, and two others write only within their own chunk.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * Terrain features for the planes. Most of them write only within their own chunk and
 * its direct neighbours (see {@link #inReach}).
 */
public final class TerrainFeatures {
    /** The widest a terrain feature may write, in blocks, from its own (centred) origin. */
    static final int REACH = 23;

    /**
     * The class only groups static helpers and nested feature types, so it is never instantiated.
     */
    private TerrainFeatures() {
    }

    /**
     * True for air, for any state that reports itself replaceable, and for leaves and flowers.
     * Features use it to decide which existing blocks above ground they may overwrite, so solid
     * terrain, logs and earlier feature output stay in place.
     */
    static boolean replaceable(WorldGenLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return s.isAir() || s.canBeReplaced() || s.is(BlockTags.LEAVES) || s.is(BlockTags.FLOWERS);
    }

    /**
     * Top solid block in a column, skipping foliage and wood. Near the surface this is the
     * heightmap; below it the column is scanned around the height of {@code near}.
     */
    static int ground(WorldGenLevel level, BlockPos near, int x, int z) {
        // WORLD_SURFACE_WG gives the first free height above the highest non-air block, so
        // subtracting one gives the column's top block; this value still counts leaves and logs.
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        // The test uses near's own column, not (x, z). When near sits at most three blocks below
        // its surface, the raw heightmap top of the target column is returned, without the wood
        // and foliage skipping that the scan below applies.
        if (near.getY() >= level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, near.getX(), near.getZ()) - 3) return surface;
        // A single mutable position is reused for every probe in the scan.
        var p = new BlockPos.MutableBlockPos();
        // Scans downward from twelve above near, or from the column's top if that is lower, to 27
        // below near. For example, near.y 40 under a surface of 90 scans y 52 down to 13, which
        // finds cave floors and overhang tops around near's height.
        for (int y = Math.min(surface, near.getY() + 12); y > near.getY() - 28; y--) {
            BlockState s = level.getBlockState(p.set(x, y, z));
            // Air, replaceable blocks and woody blocks are passed over, so a trunk or a mushroom
            // cap is never taken as ground.
            if (s.isAir() || s.canBeReplaced() || woody(s)) continue;
            BlockState over = level.getBlockState(p.set(x, y + 1, z));
            // Solid only counts when there is open, fluid-free room above it.
            if (over.isAir() || over.canBeReplaced() && over.getFluidState().isEmpty()) return y;
        }
        // When no qualifying block lies in the window, the block directly under near is assumed,
        // so callers always get a height.
        return near.getY() - 1;
    }

    /** Like {@link #ground}, but near the surface it reads the ocean floor instead. */
    static int floorUnder(WorldGenLevel level, BlockPos near, int x, int z) {
        // Uses the same surface test as ground. OCEAN_FLOOR_WG ignores water, so for a submerged
        // column this gives the seabed top rather than the water surface.
        if (near.getY() >= level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, near.getX(), near.getZ()) - 3)
            return level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        // Below the surface, ground already requires fluid-free room over the solid block it
        // returns.
        return ground(level, near, x, z);
    }

    /**
     * Matches blocks that make up trees or huge fungi: logs, leaves, wart blocks, mangrove roots,
     * and mushroom stems and caps. ground passes over them, and GiantTree refuses to stand on
     * them.
     */
    static boolean woody(BlockState s) {
        return s.is(net.minecraft.tags.BlockTags.LOGS) || s.is(net.minecraft.tags.BlockTags.LEAVES)
                || s.is(net.minecraft.tags.BlockTags.WART_BLOCKS)
                || s.is(net.minecraft.world.level.block.Blocks.MANGROVE_ROOTS)
                || s.is(net.minecraft.world.level.block.Blocks.MUDDY_MANGROVE_ROOTS)
                || s.is(net.minecraft.world.level.block.Blocks.MUSHROOM_STEM)
                || s.is(net.minecraft.world.level.block.Blocks.RED_MUSHROOM_BLOCK)
                || s.is(net.minecraft.world.level.block.Blocks.BROWN_MUSHROOM_BLOCK);
    }

    /** The centre column of the origin's chunk. */
    static BlockPos centred(BlockPos o) {
        // Masking with ~15 rounds down to the chunk's first block even for negative coordinates,
        // then 8 is added; y is kept. For example, x = -5 gives -16 + 8 = -8, and x = 37 gives 32
        // + 8 = 40. From this centre the neighbouring chunks run 24 blocks down and 23 blocks up,
        // which is why REACH is 23.
        return new BlockPos((o.getX() & ~15) + 8, o.getY(), (o.getZ() & ~15) + 8);
    }

    /** May we write here? Only in the origin's chunk and the chunks right around it. */
    static boolean inReach(BlockPos o, int x, int z) {
        // Shifting right by 4 gives the chunk index and floors negatives, so x = -1 is chunk -1.
        // Both indices must differ from o's by at most one. For example, o.x = 40 is chunk 2, so x
        // = 16 (chunk 1) passes and x = 15 (chunk 0) fails.
        return Math.abs((x >> 4) - (o.getX() >> 4)) <= 1 && Math.abs((z >> 4) - (o.getZ() >> 4)) <= 1;
    }

    /** A leaning stone needle with a shell around its core. */
    public record SpireConfig(BlockState core, BlockState shell, int minHeight, int maxHeight, int radius)
            implements FeatureConfiguration {
        /**
         * The codec checks each field's range but not that min_height is at most max_height. place
         * guards nextInt with Math.max(1, ...), so an inverted pair yields exactly min_height.
         */
        public static final Codec<SpireConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("core").forGetter(SpireConfig::core),
                BlockState.CODEC.fieldOf("shell").forGetter(SpireConfig::shell),
                Codec.intRange(4, 96).fieldOf("min_height").forGetter(SpireConfig::minHeight),
                Codec.intRange(4, 96).fieldOf("max_height").forGetter(SpireConfig::maxHeight),
                Codec.intRange(1, 8).fieldOf("radius").forGetter(SpireConfig::radius)
        ).apply(i, SpireConfig::new));
    }

    /**
     * Builds a tapering, leaning cone on solid ground. Each layer, from three below the origin up
     * to a random height, is a disc whose radius shrinks with height and whose centre drifts along
     * the lean. Each disc is filled with core and wrapped in a shell band. It returns false only
     * when the block under the origin is not solid.
     */
    public static final class Spire extends Feature<SpireConfig> {
        public Spire() {
            super(SpireConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<SpireConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            SpireConfig c = ctx.config();
            BlockPos base = ctx.origin();
            // The foot must stand on a solid block; placements over air or fluid are refused.
            if (!level.getBlockState(base.below()).isSolid()) return false;

            // Uniform in [minHeight, maxHeight]; for example, 20 and 30 give 20 plus nextInt(11).
            int height = c.minHeight() + r.nextInt(Math.max(1, c.maxHeight() - c.minHeight() + 1));
            // A shallow lean: each layer's centre drifts with its height.
            double leanX = (r.nextDouble() - 0.5) * 0.25;
            // Each lean component lies in [-0.125, 0.125) blocks per layer, so a 40-high spire
            // drifts at most about 5 blocks at its peak.
            double leanZ = (r.nextDouble() - 0.5) * 0.25;
            for (int y = -3; y < height; y++) {
                // Negative y clamps to zero, so the three buried layers all take the full foot
                // radius.
                double t = Math.max(0, y) / (double) height;
                // Plump at the foot, a point at the peak; the foot reaches 3 below the base.
                double radius = c.radius() * Math.pow(1 - t, 1.3) + 0.5;
                // The drift is proportional to y and negative for the buried layers, so the foot
                // shifts slightly the other way.
                double cx = leanX * y, cz = leanZ * y;
                // Worked example: radius 4 gives 4.5 at the foot and about 2.1 halfway up (4 ×
                // 0.5^1.3 ≈ 1.62, plus 0.5), approaching 0.5 near the peak. The added half keeps
                // the centre column present on every layer.
                int ri = (int) Math.ceil(radius + Math.max(Math.abs(cx), Math.abs(cz)));
                for (int dx = -ri; dx <= ri; dx++)
                    for (int dz = -ri; dz <= ri; dz++) {
                        double d = Math.hypot(dx - cx, dz - cz);
                        if (d > radius) continue;
                        BlockPos p = base.offset(dx, y, dz);
                        // Buried layers (y < 0) overwrite anything so the spire is anchored. At
                        // and above the origin only air, replaceable blocks, leaves and flowers
                        // are written over, so the spire wraps around existing rock rather than
                        // cutting it.
                        if (y >= 0 && !replaceable(level, p)) continue;
                        // Cells within 1.2 of the disc's edge become shell and the rest core. A
                        // layer whose radius is under 1.2 is shell throughout, so the tip is all
                        // shell.
                        level.setBlock(p, d > radius - 1.2 ? c.shell() : c.core(), Block.UPDATE_CLIENTS);
                    }
            }
            return true;
        }
    }

    /** A floating island of one or more lobes, held up by a pillar from the ground. */
    public record PillarIslandConfig(BlockState top, BlockState body, BlockState pillar,
                                     int minLift, int maxLift, int radius, int stem)
            implements FeatureConfiguration {
        /**
         * stem is optional and defaults to 1, which gives the thin cross-shaped pillar; larger
         * values give a round, flared one.
         */
        public static final Codec<PillarIslandConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("top").forGetter(PillarIslandConfig::top),
                BlockState.CODEC.fieldOf("body").forGetter(PillarIslandConfig::body),
                BlockState.CODEC.fieldOf("pillar").forGetter(PillarIslandConfig::pillar),
                Codec.intRange(8, 96).fieldOf("min_lift").forGetter(PillarIslandConfig::minLift),
                Codec.intRange(8, 96).fieldOf("max_lift").forGetter(PillarIslandConfig::maxLift),
                Codec.intRange(3, 14).fieldOf("radius").forGetter(PillarIslandConfig::radius),
                Codec.intRange(1, 6).optionalFieldOf("stem", 1).forGetter(PillarIslandConfig::stem)
        ).apply(i, PillarIslandConfig::new));
    }

    /**
     * Raises a floating island over a local ground height. The centre is jittered from the chunk
     * centre, and one to three noise-edged lobes form a density field. Each column inside the
     * field gets a surface and an underside, which are recorded in a table. One or two pillars are
     * then built from the ground up to the recorded undersides. It refuses only when the island's
     * top would come within eight blocks of the build limit.
     */
    public static final class PillarIsland extends Feature<PillarIslandConfig> {
        public PillarIsland() {
            super(PillarIslandConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<PillarIslandConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            PillarIslandConfig c = ctx.config();
            // The island centre is the chunk centre moved by -3 to 3 on each axis.
            BlockPos o = centred(ctx.origin()).offset(r.nextInt(7) - 3, 0, r.nextInt(7) - 3);
            // Ground is searched at the jittered column, using the feature's own origin as the
            // reference height.
            int ground = ground(level, ctx.origin(), o.getX(), o.getZ());
            int lift = c.minLift() + r.nextInt(Math.max(1, c.maxLift() - c.minLift() + 1));
            // For example, ground 63 and lift 30 put the base surface at y 94, before noise and
            // tilt adjust it per column.
            int top = ground + 1 + lift;
            // The configured radius shrinks by 0 to 2, but never below 3.
            int radius = Math.max(3, c.radius() - r.nextInt(3));
            // Leaves room for the surface relief above top; nothing is placed when top comes
            // within eight blocks of the maximum build height.
            if (top + 4 > level.getMaxY() - 4) return false;

            // A few overlapping lobes, so the island does not read as a disc.
            int lobes = 1 + r.nextInt(3);
            // Each lobe holds its x offset, its z offset and its radius, relative to the centre.
            double[][] blob = new double[lobes][3];
            // The first lobe is always the full-radius disc at the centre, so the island covers
            // the main pillar's column.
            blob[0] = new double[]{0, 0, radius};
            for (int i = 1; i < lobes; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double d = radius * (0.30 + 0.25 * r.nextDouble());
                // Extra lobes sit 0.30 to 0.55 radii from the centre, with 0.45 to 0.65 of its
                // radius. For example, radius 10 puts a lobe 3 to 5.5 blocks out with a radius of
                // 4.5 to 6.5.
                blob[i] = new double[]{Math.cos(a) * d, Math.sin(a) * d, radius * (0.45 + 0.2 * r.nextDouble())};
            }
            // The noise is seeded from the feature's random source, so edge, relief and depth
            // follow the same random sequence as the rest of the placement.
            ImprovedNoise noise = new ImprovedNoise(new LegacyRandomSource(r.nextLong()));
            double tiltX = (r.nextDouble() - 0.5) * 0.16;
            // Each tilt is a slope of up to ±0.08 blocks per block, applied across the whole
            // surface.
            double tiltZ = (r.nextDouble() - 0.5) * 0.16;

            // The underside of every column is kept in `under`, so the pillar can reach it.
            int reach = (int) Math.ceil(radius * 1.5);
            // A reach of 1.5 radii covers the farthest lobe edge, about 1.2 radii out before the
            // edge noise stretches it. For example, radius 10 gives a reach of 15 and a 31 × 31
            // table.
            int[][] under = new int[2 * reach + 1][2 * reach + 1];
            for (int dx = -reach; dx <= reach; dx++)
                for (int dz = -reach; dz <= reach; dz++) {
                    int x = o.getX() + dx, z = o.getZ() + dz;
                    // Every cell starts as MIN_VALUE, the marker for no island, so columns outside
                    // the writable chunks or outside the lobes stay unmarked and pillars ignore
                    // them.
                    under[dx + reach][dz + reach] = Integer.MIN_VALUE;
                    if (!inReach(o, x, z)) continue;
                    double f = 0;
                    // This factor scales every lobe's radius in this column. A broad octave and a
                    // finer one make the outline wavy around an average of 1.
                    double edge = 1 + 0.32 * noise.noise(x * 0.11, 0, z * 0.11)
                            + 0.12 * noise.noise(x * 0.31, 7, z * 0.31);
                    // The field is 1 at a lobe's centre, 0 at its noise-scaled edge, and negative
                    // beyond. Taking the maximum over the lobes gives their union.
                    for (double[] b : blob)
                        f = Math.max(f, 1 - Math.hypot(dx - b[0], dz - b[1]) / (b[2] * edge));
                    // Columns outside every lobe get nothing and keep the MIN_VALUE marker.
                    if (f <= 0) continue;

                    // A slightly tilted top with low-frequency relief.
                    int surface = top + (int) Math.round(1.8 * noise.noise(x * 0.07, 50, z * 0.07) + tiltX * dx + tiltZ * dz);
                    // Thick at the heart, thin at the edge, rough in between, with the odd deeper spur.
                    double depth = radius * 0.95 * Math.pow(f, 0.55)
                            * (0.45 + 0.5 * (noise.noise(x * 0.18, 100, z * 0.18) + 1));
                    // A spur is likelier towards the middle: the chance is 5% at f = 1 and none at
                    // the edge, and a spur adds 3 to 9 blocks. For the base depth, radius 8 with f
                    // = 1 and noise 0 gives 8 × 0.95 × 0.95 ≈ 7.2, rounded to 7.
                    if (r.nextFloat() < 0.05 * f) depth += 3 + r.nextInt(7);
                    // Every column is at least one block thick, even where the depth rounds to
                    // zero at the rim.
                    int bottom = surface - Math.max(1, (int) Math.round(depth));
                    // The underside is recorded before the column is written, so a pillar still
                    // reaches the island's intended bottom where existing blocks were kept.
                    under[dx + reach][dz + reach] = bottom;
                    for (int y = bottom; y <= surface; y++) {
                        BlockPos p = new BlockPos(x, y, z);
                        // Existing solid blocks, such as a hillside the island cuts into, are left
                        // in place.
                        if (!replaceable(level, p)) continue;
                        // Only the top cell of each column gets the top block; everything below
                        // it, including the underside, is body.
                        level.setBlock(p, y == surface ? c.top() : c.body(), Block.UPDATE_CLIENTS);
                    }
                }

            // A pillar under the centre, and sometimes a second one under the first extra lobe.
            pillar(level, c, o.getX(), o.getZ(), ground, under, o, reach);
            // A second pillar needs an extra lobe and a coin flip. It goes under the first extra
            // lobe's centre, with its own ground height.
            if (lobes > 1 && r.nextBoolean()) {
                int px = (int) Math.round(blob[1][0]), pz = (int) Math.round(blob[1][1]);
                // The offset must fall inside the underside table and inside the writable chunks.
                // pillar itself then returns early if no island covers that column.
                if (Math.abs(px) <= reach && Math.abs(pz) <= reach && inReach(o, o.getX() + px, o.getZ() + pz))
                    pillar(level, c, o.getX() + px, o.getZ() + pz,
                            ground(level, ctx.origin(), o.getX() + px, o.getZ() + pz), under, o, reach);
            }
            return true;
        }

        /** The island's underside in a column, or {@link Integer#MIN_VALUE} where it has none. */
        private static int undersideAt(int[][] under, BlockPos o, int reach, int x, int z) {
            // Converts world coordinates to table indices; anything outside the ±reach square
            // reads as no island.
            int dx = x - o.getX(), dz = z - o.getZ();
            return Math.abs(dx) <= reach && Math.abs(dz) <= reach
                    ? under[dx + reach][dz + reach] : Integer.MIN_VALUE;
        }

        /**
         * Builds one pillar around column (x, z), from two blocks below ground up to the island's
         * underside. The underside is read per column, so under the island each column stops at
         * the island's bottom above it. A stem of 1 makes a five-column cross. Larger stems make a
         * round pillar that flares at the foot and under the island and pinches in the middle.
         */
        private static void pillar(WorldGenLevel level, PillarIslandConfig c, int x, int z, int ground,
                                    int[][] under, BlockPos o, int reach) {
            double p = c.stem();
            int underside = undersideAt(under, o, reach, x, z);
            // There is no island above this column, so no pillar is built.
            if (underside == Integer.MIN_VALUE) return;
            // Sets the scale of the middle pinch; for example, underside 94 over ground 63 gives
            // 30.
            int tall = Math.max(1, underside - ground - 1);
            // The widest radius any layer can ask for: the stem plus the foot and top flares.
            int most = p <= 1 ? 1 : (int) Math.ceil(p + 3 * 0.7 + 4 * 0.8);
            for (int dx = -most; dx <= most; dx++)
                for (int dz = -most; dz <= most; dz++) {
                    // For a stem of 1 only the centre column and its four direct neighbours are
                    // used.
                    if (p <= 1 && Math.abs(dx) + Math.abs(dz) > 1) continue;
                    // Reach is measured from the pillar's own column here, not from the island
                    // centre.
                    if (!inReach(new BlockPos(x, 0, z), x + dx, z + dz)) continue;
                    int over = undersideAt(under, o, reach, x + dx, z + dz);
                    // Columns under the island stop at its underside there. Columns beside it stop
                    // at the height of the centre column's underside.
                    int roof = over == Integer.MIN_VALUE ? underside : over;
                    // Starts two blocks into the ground so the pillar is rooted.
                    for (int y = ground - 2; y < roof; y++) {
                        int fromFoot = y - ground, fromTop = roof - 1 - y;
                        // Flared at the foot and under the island, slightly pinched in the middle.
                        double r = p <= 1 ? 1
                                : p + Math.max(0, 3 - fromFoot) * 0.7
                                + (over == Integer.MIN_VALUE ? 0 : Math.max(0, 4 - fromTop) * 0.8)
                                - 0.6 * Math.sin(Math.PI * Math.clamp((double) fromFoot / tall, 0, 1));
                        // Example with stem 2 and tall 30: at the foot (fromFoot 0) beside the
                        // island, r = 2 + 2.1 = 4.1, and halfway up r = 2 - 0.6 = 1.4. Directly
                        // under the island (fromTop 0) the top flare adds 3.2. The thin pillar
                        // skips this test because its shape is fixed.
                        if (p > 1 && dx * dx + dz * dz > r * r) continue;
                        BlockPos q = new BlockPos(x + dx, y, z + dz);
                        // At and below the ground the pillar replaces whatever is there.
                        if (y > ground && !replaceable(level, q)) continue;
                        level.setBlock(q, c.pillar(), Block.UPDATE_CLIENTS);
                    }
                }
        }
    }

    /** A round pit with a raised rim, optionally filled and with a scattered floor. */
    public record CraterConfig(BlockState rim, BlockState floor, Optional<BlockState> fill, Optional<BlockState> scatter,
                               float scatterChance, int minRadius, int maxRadius, int depth, boolean dry)
            implements FeatureConfiguration {
        /**
         * fill and scatter are optional; scatter_chance defaults to 0.05 and dry to false. Radii
         * up to 40 pass the codec, but place caps the radius at 18.
         */
        public static final Codec<CraterConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("rim").forGetter(CraterConfig::rim),
                BlockState.CODEC.fieldOf("floor").forGetter(CraterConfig::floor),
                BlockState.CODEC.optionalFieldOf("fill").forGetter(CraterConfig::fill),
                BlockState.CODEC.optionalFieldOf("scatter").forGetter(CraterConfig::scatter),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("scatter_chance", 0.05F).forGetter(CraterConfig::scatterChance),
                Codec.intRange(2, 40).fieldOf("min_radius").forGetter(CraterConfig::minRadius),
                Codec.intRange(2, 40).fieldOf("max_radius").forGetter(CraterConfig::maxRadius),
                Codec.intRange(1, 24).fieldOf("depth").forGetter(CraterConfig::depth),
                // A dry crater refuses to place where any rim sample is in fluid.
                Codec.BOOL.optionalFieldOf("dry", false).forGetter(CraterConfig::dry)
        ).apply(i, CraterConfig::new));
    }

    public static final class Crater extends Feature<CraterConfig> {
        public Crater() {
            super(CraterConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<CraterConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            CraterConfig c = ctx.config();
            BlockPos o = centred(ctx.origin());

            // The cap of 18 keeps the outer ring, at 1.25 radii or 22.5 blocks, inside REACH from
            // the chunk centre.
            int radius = Math.min(18, c.minRadius() + r.nextInt(Math.max(1, c.maxRadius() - c.minRadius() + 1)));
            // The rim has to be nearly level.
            int rimY = o.getY(), rimTop = Integer.MIN_VALUE;
            // Twelve rim samples are taken every 30 degrees, with casts truncating toward zero.
            // rimY starts at the origin height, so the lowest rim is never above the origin even
            // when every sample is higher.
            for (int a = 0; a < 12; a++) {
                double t = a * Math.PI / 6;
                int x = o.getX() + (int) (Math.cos(t) * radius), z = o.getZ() + (int) (Math.sin(t) * radius);
                int g = ground(level, ctx.origin(), x, z);
                // With dry set, a rim sample whose ground block holds any fluid, including a
                // waterlogged block, cancels the crater.
                if (c.dry() && !level.getFluidState(new BlockPos(x, g, z)).isEmpty()) return false;
                rimY = Math.min(rimY, g);
                rimTop = Math.max(rimTop, g);
            }
            // The allowed spread is half the depth, but at least 2; for example, depth 8 allows 4.
            // rimY includes the origin height, so an origin far below the rim also fails.
            if (rimTop - rimY > Math.max(2, c.depth() / 2)) return false;
            // The interior must not rise above the rim either.
            for (int a = 0; a < 8; a++) {
                // Eight samples at half the radius, every 45 degrees, plus the centre below. A
                // hill more than two above the highest rim cancels the crater.
                double t = a * Math.PI / 4;
                int x = o.getX() + (int) (Math.cos(t) * radius / 2), z = o.getZ() + (int) (Math.sin(t) * radius / 2);
                if (ground(level, ctx.origin(), x, z) > rimTop + 2) return false;
            }
            if (ground(level, ctx.origin(), o.getX(), o.getZ()) > rimTop + 2) return false;

            // The fill is measured from the lowest rim sample.
            int fillTop = rimY - 1;
            // Loops over a square two beyond the radius; the raised ring covers 1.0 to 1.25 radii.
            for (int dx = -radius - 2; dx <= radius + 2; dx++)
                for (int dz = -radius - 2; dz <= radius + 2; dz++) {
                    double d = Math.hypot(dx, dz) / radius;
                    int x = o.getX() + dx, z = o.getZ() + dz;
                    // Columns beyond 1.25 radii or outside the writable chunks are skipped.
                    if (d > 1.25 || !inReach(o, x, z)) continue;
                    // In the rim ring, blocks are stacked on top of the existing ground rather
                    // than carved.
                    if (d > 1.0) {
                        int top = ground(level, ctx.origin(), x, z);
                        // The lip is tallest at the crater edge and zero at 1.25 radii. For
                        // example, d = 1.1 gives round(0.9) = 1, and d = 1.0 gives round(1.5) = 2.
                        int lip = (int) Math.round((1.25 - d) * 6);
                        for (int y = top + 1; y <= top + lip; y++)
                            level.setBlock(new BlockPos(x, y, z), c.rim(), Block.UPDATE_CLIENTS);
                        // The top ground block also becomes rim, so the lip sits on rim material.
                        if (top >= 0) level.setBlock(new BlockPos(x, top, z), c.rim(), Block.UPDATE_CLIENTS);
                        continue;
                    }
                    // Forms a paraboloid bowl measured from the lowest rim: the full depth at the
                    // centre and zero at the edge. For example, depth 6 at d = 0.5 gives
                    // round(4.5) = 5, so the floor is 5 below rimY.
                    int bottom = rimY - (int) Math.round(c.depth() * (1 - d * d));
                    // Clear up to the ground, not just to the rim.
                    int clearTo = Math.max(rimY, ground(level, ctx.origin(), x, z));
                    // Clears up to the higher of rimY and the column's ground. Cells up to fillTop
                    // become fill when one is configured, and everything else becomes air.
                    for (int y = bottom + 1; y <= clearTo; y++) {
                        BlockPos p = new BlockPos(x, y, z);
                        // fillTop is one below the lowest rim, so a filled crater never spills
                        // over its lowest side. Where the bottom is at rimY - 1 or higher, no fill
                        // is placed.
                        boolean filled = c.fill().isPresent() && y <= fillTop;
                        level.setBlock(p, filled ? c.fill().get() : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_CLIENTS);
                    }
                    // The scatter roll is made only when a scatter block is configured, so
                    // configurations with and without scatter use the random source differently.
                    BlockState lining = c.scatter().isPresent() && r.nextFloat() < c.scatterChance() ? c.scatter().get() : c.floor();
                    // The bowl floor gets the lining, and the block under it is always the plain
                    // floor block, giving a two-block floor.
                    level.setBlock(new BlockPos(x, bottom, z), lining, Block.UPDATE_CLIENTS);
                    level.setBlock(new BlockPos(x, bottom - 1, z), c.floor(), Block.UPDATE_CLIENTS);
                }
            return true;
        }
    }

    /**
     * A giant tree: a leaning, ridged trunk with optional roots and shelf fungi, limbs that
     * end in leaf clouds, and a large crown.
     */
    public record GiantTreeConfig(BlockState log, BlockState leaves, int minRadius, int maxRadius,
                                  int minHeight, int maxHeight, Optional<BlockState> shelf,
                                  Optional<BlockState> shelfAlt, Optional<BlockState> roots)
            implements FeatureConfiguration {
        public static final Codec<GiantTreeConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("log").forGetter(GiantTreeConfig::log),
                BlockState.CODEC.fieldOf("leaves").forGetter(GiantTreeConfig::leaves),
                Codec.intRange(2, 12).fieldOf("min_radius").forGetter(GiantTreeConfig::minRadius),
                Codec.intRange(2, 12).fieldOf("max_radius").forGetter(GiantTreeConfig::maxRadius),
                Codec.intRange(16, 120).fieldOf("min_height").forGetter(GiantTreeConfig::minHeight),
                Codec.intRange(16, 120).fieldOf("max_height").forGetter(GiantTreeConfig::maxHeight),
                BlockState.CODEC.optionalFieldOf("shelf").forGetter(GiantTreeConfig::shelf),
                BlockState.CODEC.optionalFieldOf("shelf_alt").forGetter(GiantTreeConfig::shelfAlt),
                BlockState.CODEC.optionalFieldOf("roots").forGetter(GiantTreeConfig::roots)
        ).apply(i, GiantTreeConfig::new));
    }

    /**
     * Grows a giant tree in stages that share per-height arrays of the trunk's axis and radius.
     * The trunk comes first, then optional roots and shelf fungi placed against the recorded trunk
     * surface, then limbs with leaf clouds, and finally the crown cloud. Every stage filters its
     * writes with inReach relative to the tree's base. Only the buried trunk overwrites existing
     * solid blocks. It refuses woody or non-solid ground and trees that would pass the build
     * limit.
     */
    public static final class GiantTree extends Feature<GiantTreeConfig> {
        public GiantTree() {
            super(GiantTreeConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<GiantTreeConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            GiantTreeConfig c = ctx.config();
            // The tree's column is the chunk centre moved by -2 to 2 on each axis.
            BlockPos mid = centred(ctx.origin()).offset(r.nextInt(5) - 2, 0, r.nextInt(5) - 2);
            // The base is the first block above the ground found in that column.
            BlockPos base = new BlockPos(mid.getX(), ground(level, ctx.origin(), mid.getX(), mid.getZ()) + 1, mid.getZ());
            // Only on solid ground that is not another tree.
            var foot = level.getBlockState(base.below());
            // Besides woody blocks, the configured log and leaf blocks are refused too, so a tree
            // built from other blocks is not stacked on another tree.
            if (!foot.isSolid() || woody(foot) || foot.is(c.log().getBlock()) || foot.is(c.leaves().getBlock())) return false;
            int radius = c.minRadius() + r.nextInt(Math.max(1, c.maxRadius() - c.minRadius() + 1));
            int height = c.minHeight() + r.nextInt(Math.max(1, c.maxHeight() - c.minHeight() + 1));
            // Refuse rather than clip against the build limit.
            if (base.getY() + height + radius * 2 > level.getMaxY()) return false;

            BlockState log = c.log();
            // The axis wanders with height, and the bark carries ridges of its own.
            ImprovedNoise bark = new ImprovedNoise(new LegacyRandomSource(r.nextLong()));
            // Each lean component is ±0.06 blocks per row, so a 100-high trunk leans up to about 6
            // blocks.
            double leanX = (r.nextDouble() - 0.5) * 0.12, leanZ = (r.nextDouble() - 0.5) * 0.12;
            // Three to five ridges run around the trunk.
            int ridges = 3 + r.nextInt(3);
            // Indexed by y + 4 to cover y = -4 to height - 1. The roots and shelves read these
            // arrays to find the trunk's centre and radius at a given height.
            double[] axisX = new double[height + 5], axisZ = new double[height + 5], girth = new double[height + 5];
            // Starts four rows below the base, so the trunk is sunk into the ground.
            for (int y = -4; y < height; y++) {
                // Only rows above the base lean. The noise term lets the axis wander by up to
                // about two blocks over slow changes in height.
                double ax = leanX * Math.max(0, y) + 2 * bark.noise(0, y / 18.0, 0);
                double az = leanZ * Math.max(0, y) + 2 * bark.noise(50, y / 18.0, 0);
                axisX[y + 4] = ax;
                axisZ[y + 4] = az;
                // The lowest six rows flare out into a buttress.
                double flare = y < 6 ? (6 - Math.max(y, 0)) * 0.55 : 0;
                // The trunk tapers to 0.65 of the radius at the top. For example, radius 6 and
                // height 60 give 6 plus the 3.3 flare at the base, and about 5.1 at y 25. The
                // flare is 3.3 at y ≤ 0 and 0.55 at y 5.
                double rr = radius * (1 - 0.35 * y / height) + flare;
                girth[y + 4] = rr;
                // The box allows 30% for ridges, two blocks of slack, and the axis offset.
                int ri = (int) Math.ceil(rr * 1.3 + 2 + Math.max(Math.abs(ax), Math.abs(az)));
                for (int dx = -ri; dx <= ri; dx++)
                    for (int dz = -ri; dz <= ri; dz++) {
                        // A round cross-section with ridges: a sine around it plus noise.
                        double ox = dx - ax, oz = dz - az;
                        double a = Math.atan2(oz, ox);
                        // Ridges are deeper on the buttress (28%) than above it (12%) and twist
                        // slowly with height.
                        double ridge = (y < 6 ? 0.28 : 0.12) * Math.sin(ridges * a + y * 0.04)
                                + 0.12 * bark.noise(Math.cos(a) * 2, y / 9.0, Math.sin(a) * 2);
                        // For example, radius 6 with a ridge term of 0.1 puts the edge at 6.6 in
                        // that direction.
                        double edge = rr * (1 + ridge);
                        if (ox * ox + oz * oz > edge * edge) continue;
                        BlockPos p = base.offset(dx, y, dz);
                        // Below the base the trunk replaces the ground.
                        if (!inReach(base, p.getX(), p.getZ())) continue;
                        // Below the base the trunk overwrites anything; above it, only replaceable
                        // blocks.
                        if (y >= 0 && !replaceable(level, p)) continue;
                        level.setBlock(p, log, Block.UPDATE_CLIENTS);
                    }
            }
            // The roots: curved arcs from the trunk out and down to the ground.
            if (c.roots().isPresent()) {
                // Six to eleven roots are placed.
                int roots = 6 + r.nextInt(6);
                for (int k = 0; k < roots; k++) {
                    // Each root gets its own equal share of the circle, with jitter up to 0.6 of a
                    // share, so no two roots fall in the same share.
                    double a = (k + r.nextDouble() * 0.6) * Math.PI * 2 / roots;
                    // Roots leave the trunk 3 to 12 blocks up. height / 4 is at least 4, because
                    // the codec requires a height of at least 16.
                    int y0 = 3 + r.nextInt(Math.max(1, Math.min(10, height / 4)));
                    // Reads the trunk radius at the root's start height, clamped to a written row.
                    double r0 = girth[Math.min(y0, height - 1) + 4];
                    // The start point lies on the trunk's round surface at that height.
                    double sx = axisX[y0 + 4] + Math.cos(a) * r0;
                    double sz = axisZ[y0 + 4] + Math.sin(a) * r0;
                    // The tip lands 4 to 9 blocks beyond the trunk radius, measured from the axis
                    // at base level.
                    double far = r0 + 4 + r.nextDouble() * 5;
                    double ex = axisX[4] + Math.cos(a) * far;
                    double ez = axisZ[4] + Math.sin(a) * far;
                    // The control point bows outward and up, so the root arches.
                    double mx = (sx + ex) / 2 + Math.cos(a) * 2;
                    double mz = (sz + ez) / 2 + Math.sin(a) * 2;
                    // The control point is raised 1.5 above the start. The end height is 0 because
                    // the u² term for y is omitted, so every root comes down to base level.
                    double my = y0 + 1.5;
                    // Three samples per block of reach keep the one-block-thick curve free of
                    // gaps.
                    int steps = (int) Math.ceil(far * 3);
                    for (int t = 0; t <= steps; t++) {
                        double u = t / (double) steps, w = 1 - u;
                        // A quadratic Bézier through the start, control and end points, weighted
                        // w², 2wu and u².
                        double px = w * w * sx + 2 * w * u * mx + u * u * ex, pz = w * w * sz + 2 * w * u * mz + u * u * ez, py = w * w * y0 + 2 * w * u * my;
                        BlockPos p = base.offset((int) Math.round(px), (int) Math.round(py), (int) Math.round(pz));
                        // The first sample outside the writable chunks ends this root.
                        if (!inReach(base, p.getX(), p.getZ())) break;
                        // Roots are written only into replaceable blocks, so they bend around the
                        // trunk's logs.
                        if (replaceable(level, p)) c.roots().ifPresent(b -> level.setBlock(p, b, Block.UPDATE_CLIENTS));
                        // At the tip, sink the root down through loose ground.
                        if (t == steps) {
                            var pp = p.mutable();
                            // The tip sinks up to 8 blocks, stopping two above the world's floor.
                            for (int d = 0; d < 8 && pp.getY() > level.getMinY() + 2; d++) {
                                pp.move(0, -1, 0);
                                var there = level.getBlockState(pp);
                                // Stops at the first block that is not replaceable, dirt or mud;
                                // every block passed is replaced with the root block.
                                if (!there.canBeReplaced() && !there.is(net.minecraft.tags.BlockTags.DIRT)
                                        && !there.is(net.minecraft.world.level.block.Blocks.MUD)) break;
                                c.roots().ifPresent(b -> level.setBlock(pp, b, Block.UPDATE_CLIENTS));
                            }
                        }
                    }
                }
            }
            // The shelves: flat fungus brackets around the trunk.
            if (c.shelf().isPresent()) {
                // Three to seven shelves are placed.
                int shelves = 3 + r.nextInt(5);
                for (int k = 0; k < shelves; k++) {
                    // Shelf heights run from 5 blocks up to about three quarters of the height.
                    int y = 5 + r.nextInt(Math.max(1, (int) (height * 0.75) - 5));
                    double a = r.nextDouble() * Math.PI * 2;
                    double rr = girth[y + 4];
                    // The shelf centre sits half a block outside the trunk's round radius at that
                    // height.
                    double sx = axisX[y + 4] + Math.cos(a) * (rr + 0.5), sz = axisZ[y + 4] + Math.sin(a) * (rr + 0.5);
                    int size = 2 + r.nextInt(2);
                    // With an alternate block configured, each shelf picks one of the two at even
                    // odds.
                    BlockState fungus = c.shelfAlt().isPresent() && r.nextBoolean() ? c.shelfAlt().get() : c.shelf().get();
                    for (int dx = -size - 1; dx <= size + 1; dx++)
                        for (int dz = -size - 1; dz <= size + 1; dz++) {
                            double px = sx + dx, pz = sz + dz;
                            // Keeps a disc of radius size around the shelf centre; the square loop
                            // is one block wider than needed.
                            if ((px - sx) * (px - sx) + (pz - sz) * (pz - sz) > size * size) continue;
                            // Only outside the bark.
                            double tx = px - axisX[y + 4], tz = pz - axisZ[y + 4];
                            if (tx * tx + tz * tz <= rr * rr) continue;
                            BlockPos p = base.offset((int) Math.round(px), y, (int) Math.round(pz));
                            // Only empty blocks are filled, so a shelf never cuts into a ridge
                            // standing out past the round radius.
                            if (inReach(base, p.getX(), p.getZ()) && level.isEmptyBlock(p))
                                level.setBlock(p, fungus, Block.UPDATE_CLIENTS);
                        }
                }
            }
            // The height of the trunk's top.
            int crownY = base.getY() + height;
            // Limbs rising out of the upper trunk, each ending in a leaf cloud.
            int limbs = 3 + r.nextInt(3);
            // Three to five limbs leave in random directions.
            for (int l = 0; l < limbs; l++) {
                double a = r.nextDouble() * Math.PI * 2;
                // Short enough that the limb's leaf cloud stays within reach.
                int length = Math.min(radius * 2 + 6 + r.nextInt(8), 23 - radius - 8);
                // Limbs start 8 or more blocks below the trunk top, and up to a third of the
                // height lower.
                int startY = crownY - 8 - r.nextInt(Math.max(1, height / 3));
                BlockPos end = null;
                // A limb rises one block for every two outward; with radius 5 the length is 10, so
                // the limb climbs 5.
                for (int s = 0; s <= length; s++) {
                    BlockPos p = new BlockPos(base.getX() + (int) Math.round(Math.cos(a) * s),
                            startY + s / 2, base.getZ() + (int) Math.round(Math.sin(a) * s));
                    // Two blocks wide and two high.
                    for (int dy2 = 0; dy2 <= 1; dy2++)
                        for (int dx2 = 0; dx2 <= 1; dx2++) {
                            // The two-by-two section is offset in x and y only.
                            BlockPos q = p.offset(dx2, dy2, 0);
                            // Only replaceable blocks are written, so limbs pass around the trunk.
                            if (inReach(base, q.getX(), q.getZ()) && replaceable(level, q)) level.setBlock(q, log, Block.UPDATE_CLIENTS);
                        }
                    // The last step becomes the anchor for the limb's leaf cloud.
                    end = p;
                }
                // Each limb's cloud sits two blocks above its tip, with size radius + 4.
                if (end != null) leafCloud(level, r, base, end.above(2), radius + 4, c.leaves());
            }
            // The crown is a larger cloud of size radius + 7, centred radius blocks above the
            // trunk top.
            leafCloud(level, r, base, new BlockPos(base.getX(), crownY + radius, base.getZ()), radius + 7, c.leaves());
            return true;
        }

        /** A flattened cloud of leaves that thins out towards its edge. */
        static void leafCloud(WorldGenLevel level, RandomSource r, BlockPos tree, BlockPos centre, int size, BlockState leaves) {
            // Loops over a box size wide and half as tall; for example, size 12 covers 25 × 13 ×
            // 25.
            for (int dx = -size; dx <= size; dx++)
                for (int dy = -size / 2; dy <= size / 2; dy++)
                    for (int dz = -size; dz <= size; dz++) {
                        // Weighted towards the horizontal: the crown is a canopy, not a ball.
                        double d = (dx * dx + dz * dz) / (double) (size * size) + (dy * dy) / (size * size / 4.0 + 1);
                        // A cell is kept with chance 1 - 0.35d, so the centre is full and the rim
                        // loses about a third of its leaves. The roll is made only inside the
                        // ellipsoid.
                        if (d > 1 || r.nextFloat() < d * 0.35) continue;
                        BlockPos p = centre.offset(dx, dy, dz);
                        // Only empty blocks take leaves, so logs and earlier clouds stay, and
                        // later clouds fill only the gaps.
                        if (inReach(tree, p.getX(), p.getZ()) && level.isEmptyBlock(p)) level.setBlock(p, leaves, Block.UPDATE_CLIENTS);
                    }
        }
    }

    /** A fossil template half sunk into a flat stretch of ground. */
    public record SurfaceFossilConfig(List<Identifier> fossils, Holder<StructureProcessorList> processors)
            implements FeatureConfiguration {
        /**
         * One to 32 template ids, one of which is picked at random per placement. The processors
         * change the template's blocks as it is placed.
         */
        public static final Codec<SurfaceFossilConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.listOf(1, 32).fieldOf("fossils").forGetter(SurfaceFossilConfig::fossils),
                StructureProcessorType.LIST_CODEC.fieldOf("processors").forGetter(SurfaceFossilConfig::processors)
        ).apply(i, SurfaceFossilConfig::new));
    }

    /**
     * Places one random fossil template, rotated at random and centred on the origin, and sunk
     * into a nearly level stretch of land or sea floor. The bounding box in its placement settings
     * clips it to the origin's chunk and that chunk's neighbours.
     */
    public static final class SurfaceFossil extends Feature<SurfaceFossilConfig> {
        public SurfaceFossil() {
            super(SurfaceFossilConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<SurfaceFossilConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            SurfaceFossilConfig c = ctx.config();
            BlockPos o = ctx.origin();
            Rotation rotation = Rotation.getRandom(r);
            // Obtains the template through the server's structure manager; the chosen id is
            // uniform over the list.
            var fossil = level.getLevel().getServer().getStructureManager().getOrCreate(
                    c.fossils().get(r.nextInt(c.fossils().size())));
            var size = fossil.getSize(rotation);
            // A template with zero width is empty, so nothing is placed.
            if (size.getX() == 0) return false;

            // Centres the rotated footprint on the origin itself, without the chunk centring the
            // other features use.
            BlockPos corner = o.offset(-size.getX() / 2, 0, -size.getZ() / 2);
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
            for (int x = 0; x < size.getX(); x++) for (int z = 0; z < size.getZ(); z++) {
                // OCEAN_FLOOR_WG ignores water, so the flatness check works the same under the
                // sea.
                int h = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, corner.getX() + x, corner.getZ() + z);
                low = Math.min(low, h);
                high = Math.max(high, h);
            }
            if (high - low > 2) return false; // not a flat stretch
            // Sunk up to half its height below the lowest floor column.
            int sink = 1 + r.nextInt(Math.max(1, size.getY() / 2));

            // Bounded to this chunk and its neighbours.
            var chunk = net.minecraft.world.level.ChunkPos.containing(o);
            // The box spans the origin's chunk and one chunk on each side over the full height;
            // placement drops blocks outside it.
            var reach = new net.minecraft.world.level.levelgen.structure.BoundingBox(
                    chunk.getMinBlockX() - 16, level.getMinY(), chunk.getMinBlockZ() - 16,
                    chunk.getMaxBlockX() + 16, level.getMaxY(), chunk.getMaxBlockZ() + 16);
            // Placement uses the chosen rotation, the clipping box and the feature's random
            // source.
            var settings = new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
                    .setRotation(rotation).setBoundingBox(reach).setRandom(r);
            // Adds each configured processor in list order.
            c.processors().value().list().forEach(settings::addProcessor);

            // The heightmap value is the first free block above the floor, so a sink of 1 puts the
            // template's bottom on the floor's top block. For example, a floor top of 63 gives low
            // 64, and sink 3 starts the template at 61.
            var at = corner.atY(low - sink);
            // Converts the corner into the template's zero position under the chosen rotation, so
            // the rotated footprint starts at that corner.
            BlockPos origin = fossil.getZeroPositionWithTransform(at, Mirror.NONE, rotation);
            // The same point serves as both the position and the rotation pivot.
            fossil.placeInWorld(level, origin, origin, settings, r, Block.UPDATE_CLIENTS);
            return true;
        }
    }

    /** One cloud layer: its height, how much of the sky it covers, and its thickest point. */
    public record CloudLayer(int y, double cover, int thickness) {
        /**
         * y may be any height; cover is a fraction from 0 to 1, and thickness is 1 to 16 blocks.
         */
        public static final Codec<CloudLayer> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("y").forGetter(CloudLayer::y),
                Codec.doubleRange(0.0, 1.0).fieldOf("cover").forGetter(CloudLayer::cover),
                Codec.intRange(1, 16).fieldOf("thickness").forGetter(CloudLayer::thickness)
        ).apply(i, CloudLayer::new));
    }

    /**
     * One to eight layers, all built from the same cloud block.
     */
    public record CloudLayersConfig(BlockState cloud, List<CloudLayer> layers) implements FeatureConfiguration {
        public static final Codec<CloudLayersConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("cloud").forGetter(CloudLayersConfig::cloud),
                CloudLayer.CODEC.listOf(1, 8).fieldOf("layers").forGetter(CloudLayersConfig::layers)
        ).apply(i, CloudLayersConfig::new));
    }

    /**
     * Fills its own chunk with cloud for each configured layer. The noise is seeded from the world
     * seed and the layer index rather than the feature's random source, so the sheets line up
     * across chunk borders in whatever order chunks generate. Where a layer's noise rises above a
     * threshold set by its cover, the column gets a slab of up to thickness blocks on a gently
     * varying base height. Only air is replaced, and it always returns true.
     */
    public static final class CloudLayers extends Feature<CloudLayersConfig> {
        public CloudLayers() {
            super(CloudLayersConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<CloudLayersConfig> ctx) {
            WorldGenLevel level = ctx.level();
            CloudLayersConfig c = ctx.config();
            // Only the chunk's 16 × 16 columns are written, so no reach check is needed.
            int x0 = ctx.origin().getX() & ~15;
            int z0 = ctx.origin().getZ() & ~15;
            var p = new BlockPos.MutableBlockPos();
            for (int i = 0; i < c.layers().size(); i++) {
                CloudLayer layer = c.layers().get(i);
                // Seeded from the world seed only, so the clouds join up across chunks.
                ImprovedNoise noise = new ImprovedNoise(new LegacyRandomSource(level.getSeed() * 31L + i * 7919L + 49421L));
                // More cover lowers the threshold: cover 0.5 gives 0, cover 1 gives -0.45, and
                // cover 0 gives 0.45.
                double threshold = (0.5 - layer.cover()) * 0.9;
                for (int x = x0; x < x0 + 16; x++)
                    for (int z = z0; z < z0 + 16; z++) {
                        // Combines a broad octave weighted 0.7 with a finer one weighted 0.3.
                        double v = 0.7 * noise.noise(x / 56.0, 0, z / 56.0) + 0.3 * noise.noise(x / 17.0, 9, z / 17.0);
                        // Thickness ramps up across a noise band 0.25 wide above the threshold.
                        double k = (v - threshold) / 0.25;
                        if (k <= 0) continue;
                        // For example, thickness 6 with v 0.1 above the threshold gives k = 0.4
                        // and 0.4^0.7 ≈ 0.53, so 3 blocks.
                        int thick = (int) Math.round(layer.thickness() * Math.pow(Math.min(1.0, k), 0.7));
                        if (thick < 1) continue;
                        // The base drifts by up to about 2.5 blocks over long distances.
                        int base = layer.y() + (int) Math.round(2.5 * noise.noise(x / 90.0, 40, z / 90.0));
                        // The slab is clamped to the world's height range.
                        for (int y = Math.max(base, level.getMinY()); y < Math.min(base + thick, level.getMaxY()); y++) {
                            // Only air turns to cloud, so terrain and earlier layers are kept.
                            if (level.getBlockState(p.set(x, y, z)).isAir()) level.setBlock(p, c.cloud(), Block.UPDATE_CLIENTS);
                        }
                    }
            }
            return true;
        }
    }

    /** Replaces the surface water of one biome with a block, all the way down. */
    public record DrainConfig(BlockState block, ResourceKey<Biome> biome) implements FeatureConfiguration {
        /**
         * biome is a key into the biome registry.
         */
        public static final Codec<DrainConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("block").forGetter(DrainConfig::block),
                ResourceKey.codec(Registries.BIOME).fieldOf("biome").forGetter(DrainConfig::biome)
        ).apply(i, DrainConfig::new));
    }

    /**
     * Works through every column of its chunk. Where the top block is water and lies in the
     * configured biome, each water block is replaced by the configured block, down to the first
     * non-water block. Returns true only when at least one column changed.
     */
    public static final class Drain extends Feature<DrainConfig> {
        public Drain() {
            super(DrainConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<DrainConfig> ctx) {
            WorldGenLevel level = ctx.level();
            DrainConfig c = ctx.config();
            // Built from the origin's chunk indices, so any origin in the chunk covers the same
            // 256 columns.
            ChunkPos chunk = new ChunkPos(ctx.origin().getX() >> 4, ctx.origin().getZ() >> 4);
            var p = new BlockPos.MutableBlockPos();
            boolean any = false;
            for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++)
                for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                    // The top block of the column, counting water.
                    int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                    p.set(x, top, z);
                    // The biome is read at that top block, so a column changes only when its
                    // surface is both water and in the biome.
                    if (!level.getFluidState(p).is(FluidTags.WATER) || !level.getBiome(p).is(c.biome())) continue;
                    // Walks down, replacing every block whose fluid is water (waterlogged blocks
                    // included), until it meets a non-water block or the world's floor.
                    while (p.getY() > level.getMinY() && level.getFluidState(p).is(FluidTags.WATER)) {
                        level.setBlock(p, c.block(), Block.UPDATE_CLIENTS);
                        p.move(0, -1, 0);
                    }
                    // Any matching column makes the placement count as done.
                    any = true;
                }
            return any;
        }
    }

    /** A slim, leaning cypress: a straight log inside a tall spindle of leaves. */
    public record CypressConfig(BlockState log, BlockState leaves, int minHeight, int maxHeight,
                                float minRadius, float maxRadius) implements FeatureConfiguration {
        /**
         * Heights from 4 to 40; radii are fractional, from 0.5 to 4.
         */
        public static final Codec<CypressConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("log").forGetter(CypressConfig::log),
                BlockState.CODEC.fieldOf("leaves").forGetter(CypressConfig::leaves),
                Codec.intRange(4, 40).fieldOf("min_height").forGetter(CypressConfig::minHeight),
                Codec.intRange(4, 40).fieldOf("max_height").forGetter(CypressConfig::maxHeight),
                Codec.floatRange(0.5F, 4.0F).fieldOf("min_radius").forGetter(CypressConfig::minRadius),
                Codec.floatRange(0.5F, 4.0F).fieldOf("max_radius").forGetter(CypressConfig::maxRadius)
        ).apply(i, CypressConfig::new));
    }

    /**
     * Grows a straight log trunk from the origin, then wraps a spindle of leaves around it whose
     * axis leans away from the trunk with height. The crown is widest between 28% and 40% of the
     * way up and tapers to nothing at the top. A small core of leaves follows the leaning axis. It
     * needs dirt under the origin and a replaceable origin block.
     */
    public static final class Cypress extends Feature<CypressConfig> {
        public Cypress() {
            super(CypressConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<CypressConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            CypressConfig c = ctx.config();
            BlockPos base = ctx.origin();
            if (!level.getBlockState(base.below()).is(BlockTags.DIRT) || !level.getBlockState(base).canBeReplaced()) return false;
            int height = c.minHeight() + r.nextInt(Math.max(1, c.maxHeight() - c.minHeight() + 1));
            // If max is below min, the radius is exactly min.
            double radius = c.minRadius() + r.nextDouble() * Math.max(0.0F, c.maxRadius() - c.minRadius());
            // Leaves start one block above the base.
            int foot = 1;
            // Allows up to ±0.45 blocks of lean at the crown's top. Only the leaves lean; the log
            // column stays upright.
            double leanX = (r.nextDouble() - 0.5) * 0.9, leanZ = (r.nextDouble() - 0.5) * 0.9;
            // Where the crown is widest, as a fraction of its height.
            double swell = 0.28 + r.nextDouble() * 0.12;
            // The log stops two blocks short of height, and it overwrites only replaceable blocks
            // and leaves.
            for (int y = 0; y < height - 1; y++) {
                BlockPos p = base.above(y);
                if (level.getBlockState(p).canBeReplaced() || level.getBlockState(p).is(BlockTags.LEAVES))
                    setBlock(level, p, c.log());
            }
            // crown equals height, so leaf layers run from y 1 to height + 1, above the last log.
            int crown = height + 1 - foot;
            var q = new BlockPos.MutableBlockPos();
            for (int k = 0; k <= crown; k++) {
                // t is 0 at the bottom layer and 1 at the top.
                double t = (double) k / crown;
                // Example with radius 2 and swell 0.3: the bottom layer is 0.6 × 2 = 1.2, and the
                // widest layer, at t 0.3, is 2. At t 0.65 the profile is 0.5^0.8 ≈ 0.57, giving
                // about 1.15.
                double profile = t < swell ? 0.6 + 0.4 * Math.sin(t / swell * Math.PI / 2)
                        : Math.pow(1 - (t - swell) / (1 - swell), 0.8);
                // Every layer is at least 0.9 wide except the top 6%, where the floor drops to 0
                // so the profile can close the point.
                double rk = Math.max(t > 0.94 ? 0 : 0.9, radius * profile);
                double ax = leanX * t, az = leanZ * t;
                int y = foot + k;
                int reach = (int) Math.ceil(rk + 1);
                // The rounded lean, used to centre the core.
                int mx = (int) Math.round(ax), mz = (int) Math.round(az);
                for (int dx = -reach; dx <= reach; dx++)
                    for (int dz = -reach; dz <= reach; dz++) {
                        double d = Math.hypot(dx - ax, dz - az);
                        // A ragged edge, and a solid core up most of the height.
                        boolean inside = d <= rk || d <= rk + 0.6 && r.nextFloat() < 0.45F;
                        // The core is plus-shaped up to 90% of the height and a single column
                        // above that. Core cells are placed even outside the radius, so thin
                        // layers still have leaves.
                        boolean core = Math.abs(dx - mx) + Math.abs(dz - mz) <= (t < 0.9 ? 1 : 0);
                        if (!inside && !core) continue;
                        q.set(base.getX() + dx, base.getY() + y, base.getZ() + dz);
                        // Only replaceable blocks are written, so the log column is kept.
                        if (level.getBlockState(q).canBeReplaced()) setBlock(level, q, c.leaves());
                    }
            }
            return true;
        }
    }

    /** A spike with a mirrored root below, sometimes lifted high onto a stem. */
    public record SpikeConfig(BlockStateProvider block, float tallChance, int maxHeight) implements FeatureConfiguration {
        /**
         * block is a state provider, sampled for every position; a max_height of 0 means no cap.
         */
        public static final Codec<SpikeConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockStateProvider.CODEC.fieldOf("block").forGetter(SpikeConfig::block),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("tall_chance", 0.016666668F).forGetter(SpikeConfig::tallChance),
                Codec.intRange(0, 64).optionalFieldOf("max_height", 0).forGetter(SpikeConfig::maxHeight)
        ).apply(i, SpikeConfig::new));
    }

    /**
     * Drops from the origin to the first non-empty block and raises a tapering spike of provider
     * blocks there. A mirrored root is pushed into the ground under the spike, and then a stem
     * runs down from its base. A wide spike may instead be lifted 10 to 39 blocks onto a long
     * stem, but only when solid ground lies within 64 blocks below the lifted spot. It refuses
     * ground that is not solid or holds fluid.
     */
    public static final class Spike extends Feature<SpikeConfig> {
        public Spike() {
            super(SpikeConfig.CODEC);
        }

        /** Blocks a spike may be written through. */
        static boolean through(BlockState s, BlockState own) {
            // A spike may also pass through its own block, so overlapping spikes merge.
            return s.isAir() || s.is(BlockTags.DIRT) || s.canBeReplaced() || s.is(Blocks.SNOW_BLOCK) || s.is(own.getBlock());
        }

        @Override
        public boolean place(FeaturePlaceContext<SpikeConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            SpikeConfig c = ctx.config();
            BlockPos pos = ctx.origin();
            while (level.isEmptyBlock(pos) && pos.getY() > level.getMinY() + 2) pos = pos.below();
            // The downward search stops at two above the world's floor, so that block may be
            // empty; the check below then refuses it.
            BlockState ground = level.getBlockState(pos);
            // Waterlogged or fluid ground is refused.
            if (!ground.isSolid() || !ground.getFluidState().isEmpty()) return false;
            // The spike's foot sits 0 to 3 blocks above the ground block.
            int raise = r.nextInt(4);
            pos = pos.above(raise);
            int height = r.nextInt(4) + 7;
            // For example, max height 8 with raise 3 caps a roll of 10 at 5; the height is never
            // below 3.
            if (c.maxHeight() > 0) height = Math.max(3, Math.min(height, c.maxHeight() - raise));
            // Height 7 gives width 1 or 2, and heights 8 to 10 give 2 or 3. A capped height of 3
            // can give width 0.
            int width = height / 4 + r.nextInt(2);
            // A wide spike may be lifted, if there is solid ground within reach below the lifted spot.
            if (width > 1 && r.nextFloat() < c.tallChance()) {
                // The lifted spot is 10 to 39 blocks above the spike's foot.
                BlockPos lifted = pos.above(10 + r.nextInt(30));
                var q = lifted.below().mutable();
                int depth = 0;
                // Scans down through air and passable blocks for up to 64 blocks, stopping four
                // above the world's floor.
                while (depth < 64 && through(level.getBlockState(q), Blocks.AIR.defaultBlockState())
                        && q.getY() > level.getMinY() + 4) {
                    q.move(0, -1, 0);
                    depth++;
                }
                // The spike is lifted only if the scan ended on a solid block within the limit;
                // otherwise it stays on the ground.
                if (depth < 64 && level.getBlockState(q).isSolid()) pos = lifted;
            }
            for (int y = 0; y < height; y++) {
                // The radius shrinks linearly from width at the foot to zero at the top; for
                // example, width 2 and height 8 give radius 1 at y 4.
                float radius = (1.0F - (float) y / height) * width;
                int ri = (int) Math.ceil(radius);
                for (int dx = -ri; dx <= ri; dx++) {
                    // The -0.25 bias makes the disc slightly larger on each axis.
                    float fx = Math.abs(dx) - 0.25F;
                    for (int dz = -ri; dz <= ri; dz++) {
                        float fz = Math.abs(dz) - 0.25F;
                        // The centre column is always kept, so even width 0 makes a one-block
                        // spire.
                        if (!(dx == 0 && dz == 0 || fx * fx + fz * fz <= radius * radius)) continue;
                        // The outermost ring is left ragged.
                        if ((dx == -ri || dx == ri || dz == -ri || dz == ri) && r.nextFloat() > 0.75F) continue;
                        BlockPos up = pos.offset(dx, y, dz);
                        // The provider is sampled for every cell, so a spike can mix blocks.
                        BlockState state = c.block().getState(level, r, up);
                        if (through(level.getBlockState(up), state)) setBlock(level, up, state);
                        // The foot row and narrow rings get no mirror, so thin spikes have no
                        // root.
                        if (y != 0 && ri > 1) {
                            BlockPos down = pos.offset(dx, -y, dz);
                            BlockState there = level.getBlockState(down);
                            // The root replaces only existing non-air passable blocks, so it never
                            // hangs into the open air under a lifted spike.
                            if (!there.isAir() && through(there, state)) setBlock(level, down, c.block().getState(level, r, down));
                        }
                    }
                }
            }
            // A stem from under the spike down to whatever stops it.
            int stem = Math.clamp(width - 1, 0, 1);
            // Width 1 or less gives a single-column stem; width 2 or more gives a 3 × 3 stem.
            for (int dx = -stem; dx <= stem; dx++)
                for (int dz = -stem; dz <= stem; dz++) {
                    BlockPos p = pos.offset(dx, -1, dz);
                    // Each stem column runs at most 64 blocks and stops four above the world's
                    // floor.
                    for (int run = 0; run < 64 && p.getY() > level.getMinY() + 4; p = p.below(), run++) {
                        BlockState state = c.block().getState(level, r, p);
                        // The first block that is not passable ends that column of the stem.
                        if (!through(level.getBlockState(p), state)) break;
                        setBlock(level, p, state);
                    }
                }
            return true;
        }
    }

    /** A cluster of crystal shards: one nearly upright, the others leaning out. */
    public record CrystalClusterConfig(BlockState core, BlockState shell, int minShards, int maxShards,
                                       int minLength, int maxLength) implements FeatureConfiguration {
        /**
         * Shard counts from 1 to 12 and lengths from 3 to 22.
         */
        public static final Codec<CrystalClusterConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("core").forGetter(CrystalClusterConfig::core),
                BlockState.CODEC.fieldOf("shell").forGetter(CrystalClusterConfig::shell),
                Codec.intRange(1, 12).fieldOf("min_shards").forGetter(CrystalClusterConfig::minShards),
                Codec.intRange(1, 12).fieldOf("max_shards").forGetter(CrystalClusterConfig::maxShards),
                Codec.intRange(3, 22).fieldOf("min_length").forGetter(CrystalClusterConfig::minLength),
                Codec.intRange(3, 22).fieldOf("max_length").forGetter(CrystalClusterConfig::maxLength)
        ).apply(i, CrystalClusterConfig::new));
    }

    /**
     * Grows a cluster of crystal shards from one ground point near the chunk centre. The first
     * shard stands nearly upright, and the rest lean outward in random directions and are shorter.
     * Each shard is swept as spheres along its axis, starting three blocks underground, with a
     * core inside a shell about one block thick. It refuses when the ground block in the chosen
     * column is not solid.
     */
    public static final class CrystalCluster extends Feature<CrystalClusterConfig> {
        public CrystalCluster() {
            super(CrystalClusterConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<CrystalClusterConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            CrystalClusterConfig c = ctx.config();
            // The cluster centre is the chunk centre moved by -3 to 3 on each axis.
            BlockPos o = centred(ctx.origin()).offset(r.nextInt(7) - 3, 0, r.nextInt(7) - 3);
            int g = ground(level, ctx.origin(), o.getX(), o.getZ());
            if (!level.getBlockState(new BlockPos(o.getX(), g, o.getZ())).isSolid()) return false;
            int shards = c.minShards() + r.nextInt(Math.max(1, c.maxShards() - c.minShards() + 1));
            for (int k = 0; k < shards; k++) {
                // The first shard leans at most 0.25 radians; the others lean 0.35 to 0.95
                // radians, about 20 to 54 degrees.
                double lean = k == 0 ? r.nextDouble() * 0.25 : 0.35 + r.nextDouble() * 0.6;
                double turn = r.nextDouble() * Math.PI * 2;
                double dx = Math.sin(lean) * Math.cos(turn);
                double dy = Math.cos(lean);
                // A unit direction whose upward part is dy; lean sets the size of the horizontal
                // part, and turn sets its heading.
                double dz = Math.sin(lean) * Math.sin(turn);
                int length = c.minLength() + r.nextInt(Math.max(1, c.maxLength() - c.minLength() + 1));
                // Extra shards keep 50% to 90% of their rolled length, but never less than the
                // minimum.
                if (k > 0) length = Math.max(c.minLength(), (int) (length * (0.5 + 0.4 * r.nextDouble())));
                // Longer shards are thicker, up to a cap of 3.5: length 16 gives 3.1, and length 3
                // gives about 1.5.
                double foot = Math.min(3.5, 1.1 + length / 8.0);
                // Starts 3 below the ground, full width for 60% of its length, then tapers to a point.
                for (double t = -3.0; t <= length; t += 0.5) {
                    // For example, length 10 with foot 2.35 stays at full width up to t 6, and at
                    // t 8 the radius is 2.35 × 2 / 4 ≈ 1.2.
                    double radius = t < length * 0.6 ? foot : foot * (length - t) / (length * 0.4);
                    // Samples thinner than 0.45 are skipped, which trims the very tip.
                    if (radius < 0.45) continue;
                    // The half-block offsets put the axis through the centre of the ground block.
                    double px = o.getX() + 0.5 + dx * t;
                    double py = g + 0.5 + dy * t;
                    double pz = o.getZ() + 0.5 + dz * t;
                    int ri = (int) Math.ceil(radius);
                    for (int ax = -ri; ax <= ri; ax++)
                        for (int ay = -ri; ay <= ri; ay++)
                            for (int az = -ri; az <= ri; az++) {
                                double d = Math.sqrt(ax * ax + ay * ay + az * az);
                                if (d > radius) continue;
                                // containing floors the coordinates to the enclosing block.
                                BlockPos p = BlockPos.containing(px + ax, py + ay, pz + az);
                                if (!inReach(o, p.getX(), p.getZ())) continue;
                                // The first stretch of the shard, up to t 1, replaces ground;
                                // beyond it only replaceable blocks are written.
                                if (t > 1.0 && !replaceable(level, p)) continue;
                                // Bedrock and blocks with block entities are always left as they
                                // are.
                                if (level.getBlockState(p).is(Blocks.BEDROCK) || level.getBlockEntity(p) != null) continue;
                                // Cells more than 1.1 inside the sphere's edge become core;
                                // spheres under 1.1 in radius are all shell.
                                level.setBlock(p, d < radius - 1.1 ? c.core() : c.shell(), Block.UPDATE_CLIENTS);
                            }
                }
            }
            return true;
        }
    }

    /** A bowed arch of bone between two feet on the ground. */
    public record BoneArchConfig(BlockState bone, int minSpan, int maxSpan, int minHeight, int maxHeight)
            implements FeatureConfiguration {
        public static final Codec<BoneArchConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("bone").forGetter(BoneArchConfig::bone),
                Codec.intRange(8, 40).fieldOf("min_span").forGetter(BoneArchConfig::minSpan),
                Codec.intRange(8, 40).fieldOf("max_span").forGetter(BoneArchConfig::maxSpan),
                Codec.intRange(6, 40).fieldOf("min_height").forGetter(BoneArchConfig::minHeight),
                Codec.intRange(6, 40).fieldOf("max_height").forGetter(BoneArchConfig::maxHeight)
        ).apply(i, BoneArchConfig::new));
    }

    /**
     * Spans an arch of bone between two feet, each half a span from the chunk centre in a random
     * direction. The centre line rises as a sine over the span, bows sideways, and sinks into the
     * ground past each foot. Spheres swept along it thin towards the middle and also from the
     * first foot to the second. It refuses when the feet's ground heights differ by more than half
     * the height.
     */
    public static final class BoneArch extends Feature<BoneArchConfig> {
        public BoneArch() {
            super(BoneArchConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<BoneArchConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            BoneArchConfig c = ctx.config();
            BlockPos o = centred(ctx.origin());
            int span = c.minSpan() + r.nextInt(Math.max(1, c.maxSpan() - c.minSpan() + 1));
            int height = c.minHeight() + r.nextInt(Math.max(1, c.maxHeight() - c.minHeight() + 1));
            double a = r.nextDouble() * Math.PI * 2;
            // The unit vector from the first foot to the second.
            double ux = Math.cos(a), uz = Math.sin(a);
            double ax = o.getX() - ux * span / 2, az = o.getZ() - uz * span / 2;
            double bx = o.getX() + ux * span / 2, bz = o.getZ() + uz * span / 2;
            // Each foot's ground is read at its floored column, using the feature's origin as the
            // reference height.
            int ga = ground(level, ctx.origin(), (int) Math.floor(ax), (int) Math.floor(az));
            int gb = ground(level, ctx.origin(), (int) Math.floor(bx), (int) Math.floor(bz));
            // For example, height 12 lets the feet differ by up to 6.
            if (Math.abs(ga - gb) > height / 2) return false;
            // The arch bows sideways from the straight line between its feet.
            double bow = (r.nextBoolean() ? 1 : -1) * span * (0.08 + 0.1 * r.nextDouble());
            // Three samples per block of span plus twice the height, roughly the arch's length;
            // span 20 and height 10 give 120 samples.
            double steps = (span + 2.0 * height) * 3;
            // The ends run past the feet and down into the ground.
            for (int n = -(int) (steps * 0.08); n <= (int) (steps * 1.08); n++) {
                // t runs from about -0.08 to 1.08; with 120 steps, n goes from -9 to 129.
                double t = n / steps;
                // The clamp makes arc zero past both feet.
                double arc = Math.sin(Math.PI * Math.clamp(t, 0.0, 1.0));
                double x = ax + (bx - ax) * t - uz * bow * arc;
                // The sideways bow follows the horizontal perpendicular (-uz, ux) and is largest
                // mid-span.
                double z = az + (bz - az) * t + ux * bow * arc;
                // Past the feet the line drops by two heights per unit of t, so at t = -0.08 it is
                // 0.16 of the height below the first foot's ground.
                double under = t < 0 ? -t * height * 2 : t > 1 ? (t - 1) * height * 2 : 0;
                // The ground height blends between the feet, plus the arch lift; the 0.8 power
                // broadens the top.
                double y = ga + (gb - ga) * Math.clamp(t, 0.0, 1.0) + height * Math.pow(arc, 0.8) - under;
                // For example, t = 0 gives 3.2, t = 0.5 gives 2.4 × 0.65 = 1.56, and t = 1 gives
                // 1.6.
                double radius = (3.2 - 1.6 * Math.clamp(t, 0.0, 1.0)) * (1 - 0.35 * arc);
                int ri = (int) Math.ceil(radius);
                for (int dx = -ri; dx <= ri; dx++)
                    for (int dy = -ri; dy <= ri; dy++)
                        for (int dz = -ri; dz <= ri; dz++) {
                            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                            BlockPos p = BlockPos.containing(x + dx, y + dy, z + dz);
                            // Skips bedrock and columns outside the writable chunks.
                            if (!inReach(o, p.getX(), p.getZ()) || level.getBlockState(p).is(Blocks.BEDROCK)) continue;
                            // Near the feet the bone replaces the ground.
                            if (!replaceable(level, p) && t >= 0.04 && t <= 0.96) continue;
                            level.setBlock(p, c.bone(), Block.UPDATE_CLIENTS);
                        }
            }
            return true;
        }
    }

    /** An arch of braided strands, with pods hanging from it on tendrils. */
    public record WovenArchConfig(List<BlockState> strands, BlockState pod, BlockState podCore, BlockState tendril,
                                  int minSpan, int maxSpan, int minHeight, int maxHeight) implements FeatureConfiguration {
        /**
         * Two to six strand blocks, one strand per entry.
         */
        public static final Codec<WovenArchConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.listOf(2, 6).fieldOf("strands").forGetter(WovenArchConfig::strands),
                BlockState.CODEC.fieldOf("pod").forGetter(WovenArchConfig::pod),
                BlockState.CODEC.fieldOf("pod_core").forGetter(WovenArchConfig::podCore),
                BlockState.CODEC.fieldOf("tendril").forGetter(WovenArchConfig::tendril),
                Codec.intRange(8, 40).fieldOf("min_span").forGetter(WovenArchConfig::minSpan),
                Codec.intRange(8, 40).fieldOf("max_span").forGetter(WovenArchConfig::maxSpan),
                Codec.intRange(6, 40).fieldOf("min_height").forGetter(WovenArchConfig::minHeight),
                Codec.intRange(6, 40).fieldOf("max_height").forGetter(WovenArchConfig::maxHeight)
        ).apply(i, WovenArchConfig::new));
    }

    /**
     * Follows the same arch path as the bone arch, but without the sideways bow. One strand per
     * configured block winds around the path, swept as small balls in a frame that follows the
     * path's tangent. Afterwards one or two pods hang from the middle on tendrils, with shorter
     * tendrils below each pod. It refuses uneven feet and feet that stand on one of its own strand
     * blocks.
     */
    public static final class WovenArch extends Feature<WovenArchConfig> {
        public WovenArch() {
            super(WovenArchConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<WovenArchConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            WovenArchConfig c = ctx.config();
            BlockPos o = centred(ctx.origin());
            int span = c.minSpan() + r.nextInt(Math.max(1, c.maxSpan() - c.minSpan() + 1));
            int height = c.minHeight() + r.nextInt(Math.max(1, c.maxHeight() - c.minHeight() + 1));
            double a = r.nextDouble() * Math.PI * 2;
            double ux = Math.cos(a), uz = Math.sin(a);
            double ax = o.getX() - ux * span / 2, az = o.getZ() - uz * span / 2;
            double bx = o.getX() + ux * span / 2, bz = o.getZ() + uz * span / 2;
            int ga = ground(level, ctx.origin(), (int) Math.floor(ax), (int) Math.floor(az));
            int gb = ground(level, ctx.origin(), (int) Math.floor(bx), (int) Math.floor(bz));
            // For example, height 14 lets the feet be up to 7 apart.
            if (Math.abs(ga - gb) > height / 2) return false;
            // Never stand on another arch.
            for (BlockState foot : new BlockState[]{level.getBlockState(BlockPos.containing(ax, ga, az)),
                    level.getBlockState(BlockPos.containing(bx, gb, bz))})
                for (BlockState strand : c.strands())
                    if (foot.is(strand.getBlock())) return false;

            // One strand per configured block, spaced evenly around the path.
            int n = c.strands().size();
            // Gives one full twist per ten blocks of span.
            double turns = span / 10.0;
            // Strands circle 1.5 blocks from the path, and each is swept as balls of radius 1.15.
            double braid = 1.5;
            double thick = 1.15;
            double phase = r.nextDouble() * Math.PI * 2;
            // Four samples per block of span plus twice the height, denser than the bone arch, so
            // the offset strands stay connected.
            double steps = (span + 2.0 * height) * 4;
            double[] prev = null;
            // Covers the same range as the bone arch, about -0.08 to 1.08 in t.
            for (int k = -(int) (steps * 0.08); k <= (int) (steps * 1.08); k++) {
                double t = k / steps;
                double arc = Math.sin(Math.PI * Math.clamp(t, 0.0, 1.0));
                double under = t < 0 ? -t * height * 2 : t > 1 ? (t - 1) * height * 2 : 0;
                double[] p = {ax + (bx - ax) * t,
                        ga + (gb - ga) * Math.clamp(t, 0.0, 1.0) + height * Math.pow(arc, 0.8) - under,
                        az + (bz - az) * t};
                // The first sample only seeds the previous point, since a tangent needs two
                // points.
                if (prev == null) {
                    prev = p;
                    continue;
                }
                // The tangent, and a frame around it in which the strands wind.
                double tx = p[0] - prev[0], ty = p[1] - prev[1], tz = p[2] - prev[2];
                // The floor on the length avoids dividing by zero when two samples coincide.
                double tl = Math.max(1e-6, Math.sqrt(tx * tx + ty * ty + tz * tz));
                tx /= tl;
                ty /= tl;
                tz /= tl;
                // n is the horizontal unit vector perpendicular to the arch's vertical plane.
                double nx = -uz, nz = ux;
                double mx = ty * nz;
                double my = tz * nx - tx * nz;
                // m = t × n, which is perpendicular to both, so n and m span the plane across the
                // path.
                double mz = -ty * nx;
                for (int j = 0; j < n; j++) {
                    // Each strand is offset by 2π/n, and all of them turn together along t.
                    double ang = phase + t * turns * Math.PI * 2 + j * Math.PI * 2 / n;
                    double sx = p[0] + braid * (Math.cos(ang) * nx + Math.sin(ang) * mx);
                    // n has no vertical part, so only m lifts a strand.
                    double sy = p[1] + braid * Math.sin(ang) * my;
                    double sz = p[2] + braid * (Math.cos(ang) * nz + Math.sin(ang) * mz);
                    // Near the feet, where t is below 0.04 or above 0.96, the balls replace the
                    // ground.
                    ball(level, o, sx, sy, sz, thick, c.strands().get(j), t < 0.04 || t > 0.96);
                }
                prev = p;
            }
            // One or two pods hanging from the middle of the arch.
            int bells = 1 + r.nextInt(2);
            for (int b = 0; b < bells; b++) {
                // Pods hang between 30% and 70% of the way along the span.
                double t = 0.3 + 0.4 * r.nextDouble();
                double arc = Math.sin(Math.PI * t);
                // Pods hang from the straight line between the feet, ignoring the strand offsets.
                int x = (int) Math.floor(ax + (bx - ax) * t);
                int z = (int) Math.floor(az + (bz - az) * t);
                // Just below the strands' lowest reach at that point: the path height minus the
                // braid radius and the ball radius.
                int top = (int) Math.floor(ga + (gb - ga) * t + height * Math.pow(arc, 0.8) - braid - thick);
                int drop = 2 + r.nextInt(4);
                // For example, top 80 and drop 3 put the pod's heart at 76.
                int heart = top - drop - 1;
                // A pod whose heart would come within five blocks of the higher foot's ground is
                // dropped.
                if (heart - 5 <= Math.max(ga, gb)) continue;
                // The stalk runs drop blocks down from top and stops at the first non-air block.
                hang(level, o, x, top, z, drop, c.tendril());
                for (int dx = -2; dx <= 2; dx++)
                    for (int dy = -2; dy <= 1; dy++)
                        for (int dz = -2; dz <= 2; dz++) {
                            // A lens shape, 2.3 wide horizontally and 1.8 vertically around dy =
                            // -0.5, filling layers heart - 2 to heart + 1.
                            double d = Math.sqrt(dx * dx + dz * dz) / 2.3 + Math.abs(dy + 0.5) / 1.8;
                            if (d > 1.05 || !inReach(o, x + dx, z + dz)) continue;
                            BlockPos p = new BlockPos(x + dx, heart + dy, z + dz);
                            // The core is where d < 0.45; only replaceable blocks are written.
                            if (replaceable(level, p)) level.setBlock(p, d < 0.45 ? c.podCore() : c.pod(), Block.UPDATE_CLIENTS);
                        }
                for (int k = 0; k < 4; k++) {
                    // Four tendrils, one per quarter turn, each with some jitter.
                    double ang = k * Math.PI / 2 + r.nextDouble() * 0.6;
                    // Each tendril starts two below the heart and 1.6 blocks out, and runs 2 to 5
                    // blocks.
                    hang(level, o, x + (int) Math.round(Math.cos(ang) * 1.6), heart - 2,
                            z + (int) Math.round(Math.sin(ang) * 1.6), 2 + r.nextInt(4), c.tendril());
                }
            }
            return true;
        }

        /**
         * Fills a sphere of the given radius around (x, y, z). With root set it overwrites any
         * block except bedrock; otherwise only replaceable blocks.
         */
        private static void ball(WorldGenLevel level, BlockPos o, double x, double y, double z, double radius,
                                 BlockState block, boolean root) {
            int ri = (int) Math.ceil(radius);
            for (int dx = -ri; dx <= ri; dx++)
                for (int dy = -ri; dy <= ri; dy++)
                    for (int dz = -ri; dz <= ri; dz++) {
                        if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                        // containing floors the coordinates to block positions.
                        BlockPos p = BlockPos.containing(x + dx, y + dy, z + dz);
                        if (!inReach(o, p.getX(), p.getZ()) || level.getBlockState(p).is(Blocks.BEDROCK)) continue;
                        if (!root && !replaceable(level, p)) continue;
                        level.setBlock(p, block, Block.UPDATE_CLIENTS);
                    }
        }

        /** Hangs a tendril down through air, marking its last block as the tip where the block has one. */
        private static void hang(WorldGenLevel level, BlockPos o, int x, int top, int z, int length, BlockState tendril) {
            if (!inReach(o, x, z)) return;
            // The property is looked up by name. Where the block has no boolean property called
            // tip, the instanceof below fails and the state is placed unchanged.
            Property<? extends Comparable<?>> tip = tendril.getBlock().getStateDefinition().getProperty("tip");
            for (int k = 0; k < length; k++) {
                BlockPos p = new BlockPos(x, top - k, z);
                // Stops at the first non-air block without placing anything there.
                if (!level.getBlockState(p).isAir()) return;
                // The last block is either the final one of the length or the one directly above a
                // non-air block.
                boolean last = k == length - 1 || !level.getBlockState(p.below()).isAir();
                BlockState s = tendril;
                if (tip instanceof BooleanProperty b) s = s.setValue(b, last);
                level.setBlock(p, s, Block.UPDATE_CLIENTS);
                if (last) return;
            }
        }
    }

    /** A skeleton laid out of spine segment templates ending in a skull, half sunk into the ground. */
    public record BehemothConfig(List<Identifier> spines, List<Identifier> skulls,
                                 Holder<StructureProcessorList> processors, int minSegments, int maxSegments)
            implements FeatureConfiguration {
        /**
         * Each skeleton uses one to three spine segments.
         */
        public static final Codec<BehemothConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.listOf(1, 16).fieldOf("spines").forGetter(BehemothConfig::spines),
                Identifier.CODEC.listOf(1, 16).fieldOf("skulls").forGetter(BehemothConfig::skulls),
                StructureProcessorType.LIST_CODEC.fieldOf("processors").forGetter(BehemothConfig::processors),
                Codec.intRange(1, 3).fieldOf("min_segments").forGetter(BehemothConfig::minSegments),
                Codec.intRange(1, 3).fieldOf("max_segments").forGetter(BehemothConfig::maxSegments)
        ).apply(i, BehemothConfig::new));
    }

    /**
     * Lays a skeleton along a straight line through the chunk centre. One to three copies of a
     * random spine template are followed by a random skull template, along z, or along x after a
     * quarter turn. Every part's footprint is measured against the floor before anything is
     * placed, so a slope under any part cancels the whole skeleton. Parts are then placed in
     * order, each sunk one or two blocks and clipped to the origin's chunk and its neighbours.
     */
    public static final class Behemoth extends Feature<BehemothConfig> {
        public Behemoth() {
            super(BehemothConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<BehemothConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            BehemothConfig c = ctx.config();
            BlockPos o = centred(ctx.origin());
            StructureTemplateManager manager = level.getLevel().getServer().getStructureManager();
            // Only two rotations are used, so the length runs along either z or x.
            Rotation rotation = r.nextBoolean() ? Rotation.NONE : Rotation.CLOCKWISE_90;
            // The code takes the length along z when unrotated. CLOCKWISE_90 swaps the sizes, so
            // the length then runs along x.
            boolean alongZ = rotation == Rotation.NONE;
            StructureTemplate spine = manager.getOrCreate(c.spines().get(r.nextInt(c.spines().size())));
            StructureTemplate skull = manager.getOrCreate(c.skulls().get(r.nextInt(c.skulls().size())));
            // The single chosen spine template is repeated for every segment.
            int segments = c.minSegments() + r.nextInt(Math.max(1, c.maxSegments() - c.minSegments() + 1));
            Vec3i ss = spine.getSize(rotation);
            Vec3i ks = skull.getSize(rotation);
            // An empty template has zero width, so nothing is placed.
            if (ss.getX() == 0 || ks.getX() == 0) return false;
            int segLen = alongZ ? ss.getZ() : ss.getX();
            int skullLen = alongZ ? ks.getZ() : ks.getX();
            // For example, three spine segments of 12 and a skull of 9 give 45, just inside the
            // limit.
            int total = segments * segLen + skullLen;
            // 46 is twice REACH, so the centred line stays between -23 and +23 blocks from the
            // chunk centre.
            if (total > 46) return false;
            // Centres the skeleton along its axis.
            int start = -total / 2;
            // Each part: template, min x, y, min z. All parts are measured before any is placed.
            List<Object[]> parts = new ArrayList<>();
            // Parts abut with no gap, and the skull follows the last spine.
            for (int k = 0; k <= segments; k++) {
                StructureTemplate t = k < segments ? spine : skull;
                Vec3i size = k < segments ? ss : ks;
                int along = start + k * segLen;
                // Across the axis, each part is centred on the chunk centre.
                int minX = alongZ ? o.getX() - size.getX() / 2 : o.getX() + along;
                int minZ = alongZ ? o.getZ() + along : o.getZ() - size.getZ() / 2;
                int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
                for (int x = 0; x < size.getX(); x++)
                    for (int z = 0; z < size.getZ(); z++) {
                        // Adding one gives the first free height above the floor; near the
                        // surface, water is ignored.
                        int h = floorUnder(level, ctx.origin(), minX + x, minZ + z) + 1;
                        low = Math.min(low, h);
                        high = Math.max(high, h);
                    }
                // A part whose footprint spans more than three blocks of height cancels the
                // skeleton before any block is written.
                if (high - low > 3) return false;
                // The stored y is the lowest floor's top block or one below it. The array layout
                // is template, min x, y, min z.
                parts.add(new Object[]{t, minX, low - 1 - r.nextInt(2), minZ});
            }
            ChunkPos chunk = ChunkPos.containing(o);
            // A single box shared by all parts: the origin's chunk and its eight neighbours over
            // the full height.
            BoundingBox reach = new BoundingBox(chunk.getMinBlockX() - 16, level.getMinY(), chunk.getMinBlockZ() - 16,
                    chunk.getMaxBlockX() + 16, level.getMaxY(), chunk.getMaxBlockZ() + 16);
            for (Object[] part : parts) {
                StructureTemplate t = (StructureTemplate) part[0];
                // Each part gets fresh settings carrying the rotation, the clipping box and the
                // random source.
                StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation)
                        .setBoundingBox(reach).setRandom(r);
                c.processors().value().list().forEach(settings::addProcessor);
                // The rotated template's box at the zero position shows how far rotation shifts
                // the footprint.
                BoundingBox atZero = t.getBoundingBox(settings, BlockPos.ZERO);
                // Subtracting that shift makes the rotated footprint start at the measured min x
                // and min z.
                BlockPos at = new BlockPos((Integer) part[1] - atZero.minX(), (Integer) part[2],
                        (Integer) part[3] - atZero.minZ());
                // The position also serves as the rotation pivot.
                t.placeInWorld(level, at, at, settings, r, Block.UPDATE_CLIENTS);
            }
            return true;
        }
    }

    /** A pit of tar of one or more pools, with a fringe around it and a floor under it. */
    public record TarPitConfig(BlockState tar, BlockState fringe, BlockState floor, int minRadius, int maxRadius,
                               int depth) implements FeatureConfiguration {
        /**
         * Radii from 3 to 16 and a depth of 1 to 8.
         */
        public static final Codec<TarPitConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.fieldOf("tar").forGetter(TarPitConfig::tar),
                BlockState.CODEC.fieldOf("fringe").forGetter(TarPitConfig::fringe),
                BlockState.CODEC.fieldOf("floor").forGetter(TarPitConfig::floor),
                Codec.intRange(3, 16).fieldOf("min_radius").forGetter(TarPitConfig::minRadius),
                Codec.intRange(3, 16).fieldOf("max_radius").forGetter(TarPitConfig::maxRadius),
                Codec.intRange(1, 8).fieldOf("depth").forGetter(TarPitConfig::depth)
        ).apply(i, TarPitConfig::new));
    }

    /**
     * Sinks one to three overlapping, noise-edged pools of tar into the ground near the chunk
     * centre. Each pool column gets a floor block under the tar, and a patchy fringe surrounds the
     * pools. The rim, sampled on the main pool's circle, must be dry and nearly level, or nothing
     * is placed. Replaceable blocks standing on affected columns are cleared.
     */
    public static final class TarPit extends Feature<TarPitConfig> {
        public TarPit() {
            super(TarPitConfig.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<TarPitConfig> ctx) {
            WorldGenLevel level = ctx.level();
            RandomSource r = ctx.random();
            TarPitConfig c = ctx.config();
            // The pit centre is the chunk centre moved by -3 to 3 on each axis.
            BlockPos o = centred(ctx.origin()).offset(r.nextInt(7) - 3, 0, r.nextInt(7) - 3);
            int radius = c.minRadius() + r.nextInt(Math.max(1, c.maxRadius() - c.minRadius() + 1));
            int pools = 1 + r.nextInt(3);
            // Each pool holds its x offset, its z offset and its radius.
            double[][] pool = new double[pools][3];
            pool[0] = new double[]{0, 0, radius};
            for (int k = 1; k < pools; k++) {
                double a = r.nextDouble() * Math.PI * 2;
                double d = radius * (0.5 + 0.4 * r.nextDouble());
                // For example, radius 8 puts extra pools 4 to 7.2 blocks out, with radii of 3.2 to
                // 5.6.
                pool[k] = new double[]{Math.cos(a) * d, Math.sin(a) * d, radius * (0.4 + 0.3 * r.nextDouble())};
            }
            // Covers the farthest pool plus the fringe; radius 10 gives 24.
            int reach = (int) Math.ceil(radius * 2.2) + 2;
            // The loop is capped at REACH, so even the largest pits stay within the chunks around
            // the centre.
            if (reach > REACH) reach = REACH;
            // The rim must be dry and nearly level.
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
            for (int k = 0; k < 12; k++) {
                double a = k * Math.PI / 6;
                int x = o.getX() + (int) Math.round(Math.cos(a) * radius);
                int z = o.getZ() + (int) Math.round(Math.sin(a) * radius);
                int g = ground(level, ctx.origin(), x, z);
                // Fluid in the ground block or directly above it cancels the pit.
                if (!level.getFluidState(new BlockPos(x, g, z)).isEmpty()
                        || !level.getFluidState(new BlockPos(x, g + 1, z)).isEmpty()) return false;
                low = Math.min(low, g);
                high = Math.max(high, g);
            }
            // The 12 rim samples must lie within two blocks of one another.
            if (high - low > 2) return false;
            ImprovedNoise noise = new ImprovedNoise(new LegacyRandomSource(r.nextLong()));
            for (int dx = -reach; dx <= reach; dx++)
                for (int dz = -reach; dz <= reach; dz++) {
                    int x = o.getX() + dx, z = o.getZ() + dz;
                    if (!inReach(o, x, z)) continue;
                    // This factor scales every pool's radius per column, making the outline
                    // ragged.
                    double edge = 1 + 0.35 * noise.noise(x * 0.13, 0, z * 0.13)
                            + 0.15 * noise.noise(x * 0.4, 9, z * 0.4);
                    // Starts at -1 so that each column takes the value of the pool it is most
                    // inside.
                    double f = -1;
                    for (double[] b : pool)
                        f = Math.max(f, 1 - Math.hypot(dx - b[0], dz - b[1]) / (b[2] * edge));
                    // Only the band -0.3 < f ≤ 0 around the pools can become fringe; nothing is
                    // written beyond it.
                    if (f < -0.3) continue;
                    int g = ground(level, ctx.origin(), x, z);
                    BlockPos top = new BlockPos(x, g, z);
                    // Columns whose found ground block is not solid are skipped.
                    if (!level.getBlockState(top).isSolid()) continue;
                    BlockPos above = top.above();
                    // A replaceable non-air block above the ground, such as a plant, is removed.
                    if (replaceable(level, above) && !level.getBlockState(above).isAir())
                        level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    // The fringe threshold rises outward: at f = 0, noise above -0.2 places
                    // fringe, and at f = -0.3 only noise above 0.1 does.
                    if (f <= 0) {
                        // The fringe thins out with distance from the pools.
                        if (noise.noise(x * 0.5, 20, z * 0.5) > -0.2 - f) level.setBlock(top, c.fringe(), Block.UPDATE_CLIENTS);
                    } else {
                        // For example, depth 4 gives 5 tar blocks at f = 1, and 1 + round(4 ×
                        // 0.5^0.7) = 3 at f = 0.5.
                        int d = 1 + (int) Math.round(c.depth() * Math.pow(f, 0.7));
                        // The tar overwrites whatever ground is in those rows.
                        for (int y = g - d + 1; y <= g; y++) level.setBlock(new BlockPos(x, y, z), c.tar(), Block.UPDATE_CLIENTS);
                        // The floor block goes directly under the lowest tar block.
                        level.setBlock(new BlockPos(x, g - d, z), c.floor(), Block.UPDATE_CLIENTS);
                    }
                }
            return true;
        }
    }
}
