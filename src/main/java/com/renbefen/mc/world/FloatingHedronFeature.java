package com.renbefen.mc.world;

import com.mojang.serialization.Codec;
import com.renbefen.mc.core.world.HedronShape;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A world gen feature that places hedrons on Zendikar: fallen or standing ruin
 * shards buried in the ground, and floating stones, clusters and great hedrons
 * in the air above it. */
public class FloatingHedronFeature extends Feature<NoneFeatureConfiguration> {
    public FloatingHedronFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Outside Zendikar nothing is placed and the feature reports false.
        if (!PlaneGuard.in(ctx.level(), PlaneGuard.ZENDIKAR)) return false;
        return placeAt(ctx.level(), ctx.origin(), ctx.random());
    }

    /** Picks one hedron variant at random and places it at {@code ground}.
     * Returns whether anything was placed. */
    public static boolean placeAt(WorldGenLevel level, BlockPos ground, RandomSource rng) {
        // Weights out of 30: fallen 9, standing 8, field 6, lone 4, network 2, great 1. Thresholds
        // are cumulative, so moving one shifts two variants.
        int roll = rng.nextInt(30);
        if (roll < 9) return fallen(level, ground, rng); // nine in thirty lie fallen
        if (roll < 17) return standing(level, ground, rng); // a shard driven into the ground
        if (roll < 23) return field(level, ground, rng); // shards set out in a ring
        if (roll < 27) return lone(level, ground, rng); // a single floating hedron
        if (roll < 29) return network(level, ground, rng); // a floating cluster
        return great(level, ground, rng); // a great floating hedron
    }

    private static boolean fits(WorldGenLevel level, BlockPos center, HedronShape shape) {
        // Center Y plus extent must stay below one under the build limit.
        return center.getY() + shape.extent() < level.getMaxY() - 1;
    }

    /** One floating stone of random shape, sometimes trailing a chain. */
    static boolean lone(WorldGenLevel level, BlockPos ground, RandomSource rng) {
        HedronShape shape = HedronShape.random(rng::nextDouble, 1.8, 4.5);
        // Adding depth lifts the lowest voxel clear of the ground: it ends 6 to 27 blocks up,
        // whatever the shape's size.
        BlockPos center = ground.above(Hedron.depth(shape) + 6 + rng.nextInt(22));
        if (!fits(level, center, shape)) return false;
        BlockPos tip = Hedron.build(level, center, shape, Hedron.Style.FLOATING, false);
        // The chain starts one block under the lowest voxel, which build returns even if that
        // voxel was not written.
        if (shape.pitch() == 0.0 && rng.nextInt(4) == 0) {
            // an unpitched shard sometimes trails a short chain below its tip
            Hedron.hangChain(level, tip.below(), 3 + rng.nextInt(6), Hedron.Style.FLOATING);
        }
        return true;
    }

    /** A ring of small floating stones around a hub, with a larger core at the hub half the time. */
    static boolean network(WorldGenLevel level, BlockPos ground, RandomSource rng) {
        // Only the core is checked against the height limit; ring stones are placed without that
        // check.
        BlockPos hub = ground.above(14 + rng.nextInt(10));
        HedronShape core = HedronShape.random(rng::nextDouble, 2.6, 3.4);
        if (!fits(level, hub, core)) return false;
        int n = 3 + rng.nextInt(3);
        // Stones are spaced every 2π/n from a random phase, 7 to 9 blocks out, each within 2
        // blocks of hub height.
        double radius = 7 + rng.nextInt(3);
        double phase = rng.nextDouble() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double t = phase + Math.PI * 2 * i / n;
            double r = 1.5 + rng.nextDouble() * 0.5;
            BlockPos p = hub.offset((int) Math.round(Math.cos(t) * radius), rng.nextInt(5) - 2,
                    (int) Math.round(Math.sin(t) * radius));
            Hedron.build(level, p, HedronShape.upright(r, r * 2.4), Hedron.Style.FLOATING, false);
        }
        // The core's fit check gates the whole network even when the core itself is skipped.
        if (rng.nextBoolean()) Hedron.build(level, hub, core, Hedron.Style.FLOATING, false);
        return true;
    }

    /** Whether the surface height varies by at most 4 blocks across the square of the given reach. */
    private static boolean level(WorldGenLevel level, BlockPos ground, int reach) {
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        // Samples a 3×3 grid: corners, edge midpoints and centre. reach must be above zero, since
        // it is also the step.
        for (int dx = -reach; dx <= reach; dx += reach) {
            for (int dz = -reach; dz <= reach; dz += reach) {
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG,
                        ground.getX() + dx, ground.getZ() + dz);
                lo = Math.min(lo, y);
                hi = Math.max(hi, y);
            }
        }
        // E.g. heights 64 to 68 pass, 64 to 69 fail.
        return hi - lo <= 4;
    }

    /** A shard's footing: no fluid at the spot and a solid block beneath. */
    private static boolean firm(WorldGenLevel level, BlockPos ground) {
        return level.getFluidState(ground).isEmpty() && level.getBlockState(ground.below()).isSolid();
    }

    /** A single ruin shard planted in level ground, upright two times in three. */
    static boolean standing(WorldGenLevel level, BlockPos ground, RandomSource rng) {
        if (!firm(level, ground) || !level(level, ground, 3)) return false;
        // Radius runs from 1.8 to 3.6.
        plant(level, ground, 1.8 + rng.nextDouble() * 1.8, rng.nextInt(3) != 0, rng);
        return true;
    }

    /** A ring of small ruin shards planted around {@code ground}, sometimes with
     * a larger upright one in the middle. */
    static boolean field(WorldGenLevel level, BlockPos ground, RandomSource rng) {
        if (!firm(level, ground) || !level(level, ground, 7)) return false;
        int n = 3 + rng.nextInt(3);
        double radius = 6 + rng.nextInt(3);
        double phase = rng.nextDouble() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            // Up to ±0.25 rad of jitter, so the ring is not perfectly regular.
            double t = phase + Math.PI * 2 * i / n + (rng.nextDouble() - 0.5) * 0.5;
            int x = ground.getX() + (int) Math.round(Math.cos(t) * radius);
            int z = ground.getZ() + (int) Math.round(Math.sin(t) * radius);
            // Each shard finds its own surface height, so a ring on a slope follows the ground.
            BlockPos g = new BlockPos(x, level.getHeight(
                    Heightmap.Types.WORLD_SURFACE_WG, x, z), z);
            // Unfit spots are skipped, not retried; the method still reports true even if no shard
            // was planted.
            if (!firm(level, g)) continue;
            plant(level, g, 1.2 + rng.nextDouble() * 1.0, i % 2 == 0, rng); // every other shard stands upright
        }
        if (rng.nextBoolean()) plant(level, ground, 2.6 + rng.nextDouble() * 1.2, true, rng);
        return true;
    }

    /** Buries a ruin shard with its lowest point below {@code ground} and scars the ground around it. */
    private static void plant(WorldGenLevel level, BlockPos ground, double r, boolean upright, RandomSource rng) {
        double half = r * (2.3 + rng.nextDouble() * 0.4);
        HedronShape shape = upright
                ? HedronShape.upright(r, half)
                : new HedronShape(r, half, Math.atan(0.5), rng.nextInt(4) * Math.PI / 2, 0.0);
        HedronShape.Voxel low = HedronShape.lowest(shape.voxels());
        // Buried 35 to 50% of half, never less than 2: r=2, half=5, factor 0.4 gives 2; r=3.6,
        // half=9.7, factor 0.5 gives 5.
        int bury = Math.max(2, (int) Math.round(half * (0.35 + rng.nextDouble() * 0.15)));
        // Offsetting by the lowest voxel puts that voxel straight below ground, bury blocks down.
        BlockPos center = new BlockPos(ground.getX() - low.x(), ground.getY() - bury - low.y(), ground.getZ() - low.z());
        // Forced, so the shard cuts through terrain rather than leaving gaps where blocks already
        // stand.
        Hedron.build(level, center, shape, Hedron.Style.RUIN, true);
        Hedron.scar(level, ground, r, rng);
    }

    static boolean fallen(WorldGenLevel level, BlockPos ground, RandomSource rng) {
        // Same footing test as firm.
        if (!level.getFluidState(ground).isEmpty() || !level.getBlockState(ground.below()).isSolid()) return false;
        double r = 2.0 + rng.nextDouble() * 2.5;
        double half = r * (2.3 + rng.nextDouble() * 0.4);
        // The two draws above come before this test, so rejected sites still consume them;
        // reordering changes every later draw for a given seed.
        if (!level(level, ground, 4)) return false;
        Hedron.crash(level, ground, r, half, rng.nextInt(4), rng);
        return true;
    }

    /** A large upright floating hedron, sometimes trailing a chain; the smaller
     * of them get a ring of small stones around them. */
    static boolean great(WorldGenLevel level, BlockPos ground, RandomSource rng) {
        // r is a whole number from 8 to 13.
        double r = 8 + rng.nextInt(6);
        double half = r * (2.3 + rng.nextDouble() * 0.3);
        HedronShape shape = HedronShape.upright(r, half);
        BlockPos center = ground.above(Hedron.depth(shape) + 20 + rng.nextInt(30));
        if (!fits(level, center, shape)) return false;
        BlockPos tip = Hedron.build(level, center, shape, Hedron.Style.FLOATING, false);
        if (rng.nextBoolean()) Hedron.hangChain(level, tip.below(), 8 + rng.nextInt(14), Hedron.Style.FLOATING);
        // Only r of 8 or 9, two values in six, gets the ring: stones 12 blocks out, within 6
        // blocks of centre height, with no fit check.
        if (r <= 9.0) {
            int n = 3 + rng.nextInt(3);
            double phase = rng.nextDouble() * Math.PI * 2;
            for (int i = 0; i < n; i++) {
                double t = phase + Math.PI * 2 * i / n;
                double sr = 1.5 + rng.nextDouble() * 0.6;
                BlockPos p = center.offset((int) Math.round(Math.cos(t) * 12), rng.nextInt(13) - 6,
                        (int) Math.round(Math.sin(t) * 12));
                Hedron.build(level, p, HedronShape.upright(sr, sr * 2.4), Hedron.Style.FLOATING, false);
            }
        }
        return true;
    }
}
