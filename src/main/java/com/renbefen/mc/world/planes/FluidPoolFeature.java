/*
 * Places a small fluid pool with a lobed outline into solid ground. It marks the candidate cells
 * inside a wavy outline, then keeps removing cells whose floor or open walls would not hold fluid
 * until nothing changes. If at least four cells survive, it fills them down to the sampled depth
 * and scatters rim blocks on some of the shore cells. All cells are kept at least two blocks
 * inside the origin's chunk.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.world.PlaneGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * A small lobed pool of fluid set into solid ground: only cells whose floor and walls
 * hold the fluid are kept, and the shore gets a broken rim.
 */
public final class FluidPoolFeature extends Feature<FluidPoolFeature.Config> {
    /**
     * The radius is limited to 2–8 and the depth to 1–4 by the codec.
     */
    public record Config(Identifier plane, BlockState fluid, BlockStateProvider rim,
                         IntProvider radius, IntProvider depth) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("plane").forGetter(Config::plane),
                BlockState.CODEC.fieldOf("fluid").forGetter(Config::fluid),
                BlockStateProvider.CODEC.fieldOf("rim").forGetter(Config::rim),
                IntProviders.codec(2, 8).fieldOf("radius").forGetter(Config::radius),
                IntProviders.codec(1, 4).fieldOf("depth").forGetter(Config::depth)
        ).apply(i, Config::new));
    }

    public FluidPoolFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> ctx) {
        WorldGenLevel level = ctx.level();
        Config config = ctx.config();
        if (!PlaneGuard.in(level, ResourceKey.create(Registries.DIMENSION, config.plane()))) {
            return false;
        }
        RandomSource random = ctx.random();
        // The pool surface is one block below the origin, and fluid fills from there down depth
        // blocks.
        BlockPos origin = ctx.origin().below();
        int r = config.radius().sample(random);
        int depth = config.depth().sample(random);
        int y = origin.getY();

        int size = 2 * r + 1;
        // The grid is indexed by (dx+r)*size+(dz+r). For example, r=3 gives a 7x7 grid of 49
        // cells.
        boolean[] pool = new boolean[size * size];
        // Trace the outline against a wavy radius with two to four lobes, and mark
        // cells that are solid ground with air above.
        double phase = random.nextDouble() * Math.PI * 2;
        double lobes = 2 + random.nextInt(3);
        double wobble = 0.15 + random.nextDouble() * 0.2;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // The edge swings between r*(1-2*wobble) and r. For example, r=6 with wobble 0.2
                // gives an outline between 3.6 and 6 blocks from the centre.
                double edge = r * (1 - wobble + wobble * Math.sin(Math.atan2(dz, dx) * lobes + phase));
                if (dx * dx + dz * dz > edge * edge) {
                    continue;
                }
                // Stay two blocks inside the chunk so the pool doesn't reach into neighbours.
                int cx = (origin.getX() & 15) + dx;
                int cz = (origin.getZ() & 15) + dz;
                // Staying inside 2..13 keeps both the pool and the rim ring one block beyond it
                // within the chunk.
                if (cx < 2 || cx > 13 || cz < 2 || cz > 13) {
                    continue;
                }
                if (solid(level, p.set(origin.getX() + dx, y, origin.getZ() + dz))
                        && level.getBlockState(p.move(0, 1, 0)).isAir()) {
                    pool[(dx + r) * size + (dz + r)] = true;
                }
            }
        }
        // Peel cells the ground can't hold until nothing changes.
        boolean changed = true;
        // Removing a cell opens a side of each neighbour, so every remaining cell is checked
        // again. The loop ends because cells are only ever removed.
        while (changed) {
            changed = false;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (pool[(dx + r) * size + (dz + r)] && !holds(level, pool, size, r, origin, dx, dz, depth, p)) {
                        pool[(dx + r) * size + (dz + r)] = false;
                        changed = true;
                    }
                }
            }
        }

        int cells = 0;
        for (boolean cell : pool) {
            if (cell) cells++;
        }
        // With fewer than four cells left, nothing is placed and false is returned.
        if (cells < 4) {
            return false;
        }

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (pool[(dx + r) * size + (dz + r)]) {
                    for (int k = 0; k < depth; k++) {
                        level.setBlock(p.set(origin.getX() + dx, y - k, origin.getZ() + dz), config.fluid(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }

        // Scatter the rim across the shore instead of walling it.
        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dz = -r - 1; dz <= r + 1; dz++) {
                if (inside(pool, size, r, dx, dz)) {
                    continue;
                }
                // A rim cell is outside the pool but touches it on a side, passes a 3-in-4 roll,
                // and is solid ground with air above. p is moved up for the air check and back
                // down to replace the ground block.
                if ((inside(pool, size, r, dx + 1, dz) || inside(pool, size, r, dx - 1, dz)
                        || inside(pool, size, r, dx, dz + 1) || inside(pool, size, r, dx, dz - 1))
                        && random.nextInt(4) != 0
                        && solid(level, p.set(origin.getX() + dx, y, origin.getZ() + dz))
                        && level.getBlockState(p.move(0, 1, 0)).isAir()) {
                    level.setBlock(p.move(0, -1, 0), config.rim().getState(level, random, p), Block.UPDATE_CLIENTS);
                }
            }
        }
        return true;
    }

    /**
     * A cell holds if the block {@code depth} below it is solid and, on every side without
     * a pool cell, the wall is solid for {@code depth} blocks with no fluid above it.
     */
    private static boolean holds(WorldGenLevel level, boolean[] pool, int size, int r, BlockPos origin, int dx, int dz, int depth, BlockPos.MutableBlockPos p) {
        int x = origin.getX() + dx, y = origin.getY(), z = origin.getZ() + dz;
        // The floor is checked one block below the lowest fluid block, at y-depth.
        if (!solid(level, p.set(x, y - depth, z))) {
            return false;
        }
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] side : sides) {
            if (!inside(pool, size, r, dx + side[0], dz + side[1])) {
                for (int k = 0; k < depth; k++) {
                    if (!solid(level, p.set(x + side[0], y - k, z + side[1]))) {
                        return false;
                    }
                }
                // Fluid resting on top of the wall would spill in, so such a side fails.
                if (!level.getFluidState(p.set(x + side[0], y + 1, z + side[1])).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean inside(boolean[] pool, int size, int r, int dx, int dz) {
        return dx >= -r && dx <= r && dz >= -r && dz <= r && pool[(dx + r) * size + (dz + r)];
    }

    private static boolean solid(WorldGenLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A block holding fluid, such as a waterlogged one, does not count as solid here.
        return state.isSolid() && state.getFluidState().isEmpty();
    }
}
