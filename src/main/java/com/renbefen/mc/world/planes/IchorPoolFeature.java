/*
 * Places a small ichor pool in an existing surface hollow on the New Phyrexia plane. place samples
 * a radius and a depth, checks PlaneGuard and route clearance, and seeds a lobed set of surface
 * cells in a boolean grid. It then shrinks that set with holds until every remaining cell is
 * walled in by rock. Only after that does it write ichor and rim blocks. in and solid are the
 * shared tests, and all the grid work reuses one mutable position, cur.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.registry.ModBlocks;
import com.renbefen.mc.world.PlaneGuard;

import net.minecraft.core.BlockPos;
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
 * Finds a depression in the rock and fills it with ichor.
 * <p>
 * Nothing is carved: a lobed blob of surface cells with rock under them and air above is
 * seeded around the origin, then cells that are not held by rock on every open side are
 * evicted until nothing changes. What remains is filled with ichor and ringed with rim blocks.
 */
public final class IchorPoolFeature extends Feature<IchorPoolFeature.Config> {

    /**
     * radius is sampled from 2 to 8 and depth from 1 to 4; rim supplies the blocks set around the
     * edge.
     */
    public record Config(BlockStateProvider rim, IntProvider radius, IntProvider depth) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockStateProvider.CODEC.fieldOf("rim").forGetter(Config::rim),
                IntProviders.codec(2, 8).fieldOf("radius").forGetter(Config::radius),
                IntProviders.codec(1, 4).fieldOf("depth").forGetter(Config::depth)
        ).apply(i, Config::new));
    }

    public IchorPoolFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> ctx) {
        WorldGenLevel level = ctx.level();
        // Returns false without touching the level unless PlaneGuard.in accepts it for
        // NEW_PHYREXIA.
        if (!PlaneGuard.in(level, PlaneGuard.NEW_PHYREXIA)) return false;
        RandomSource random = ctx.random();
        Config cfg = ctx.config();
        BlockPos at = ctx.origin();

        int r = cfg.radius().sample(random);
        int depth = cfg.depth().sample(random);
        int baseY = at.getY();
        // Keep clear of the route corridors of the sphere at this height.
        PhyrexiaSpheres.Sphere here = PhyrexiaSpheres.sphereAt(baseY);
        // Passes r + 6 as the clearance distance, six blocks beyond the pool's largest possible
        // reach.
        if (!PhyrexiaSpheres.clearOfRoutes(here, at.getX(), at.getZ(), r + 6.0)) return false;

        int size = 2 * r + 1;
        // Grid over dx and dz in -r..r at index (dx + r) * size + dz + r; with r = 3, size is 7
        // and the indices run from 0 to 48.
        boolean[] pool = new boolean[size * size];
        double phase = random.nextDouble() * Math.PI * 2;
        // There are 2 to 4 lobes, and wobble, from 0.15 to 0.35, sets how deeply they cut in.
        double lobes = 2 + random.nextInt(3);
        double wobble = 0.15 + random.nextDouble() * 0.2;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();

        // Seed: the blob, clipped to cells with rock under them, air above, and at least two
        // blocks in from the chunk's edges.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // The boundary swings between r(1 - 2·wobble) and r; for example r = 5 with wobble
                // 0.25 gives 2.5 to 5 blocks.
                double limit = r * (1 - wobble + wobble * Math.sin(Math.atan2(dz, dx) * lobes + phase));
                if (dx * dx + dz * dz > limit * limit) continue;
                int cx = (at.getX() + dx) & 15;
                int cz = (at.getZ() + dz) & 15;
                // Pool cells lie at local 2..13, so every neighbour and rim cell examined later is
                // at 1..14, inside the same chunk.
                if (cx < 2 || cx > 13 || cz < 2 || cz > 13) continue;
                // Seeds only surface cells, with rock at baseY and air just above; cur is moved up
                // here, so it is set again before each use.
                if (solid(level, cur.set(at.getX() + dx, baseY, at.getZ() + dz))
                        && level.getBlockState(cur.move(0, 1, 0)).isAir()) {
                    pool[(dx + r) * size + dz + r] = true;
                }
            }
        }

        // Fixpoint eviction: a cell stands only while rock sits `depth` blocks below it and every
        // neighbour outside the pool is rock down to that depth. Evicting a cell can expose its
        // neighbours, hence the loop.
        boolean changed = true;
        // Ends because cells are only ever removed; each round but the last removes at least one.
        while (changed) {
            changed = false;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (!pool[(dx + r) * size + dz + r]) continue;
                    if (!holds(level, pool, size, r, at, dx, dz, depth, cur)) {
                        pool[(dx + r) * size + dz + r] = false;
                        changed = true;
                    }
                }
            }
        }

        int cells = 0;
        for (boolean c : pool) if (c) cells++;
        // Returns before any block is written, so a failed attempt leaves the level unchanged.
        if (cells < 4) return false; // too little was held to make a pool

        BlockState ichor = ModBlocks.ICHOR.get().defaultBlockState();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!pool[(dx + r) * size + dz + r]) continue;
                for (int k = 0; k < depth; k++) {
                    // Ichor replaces blocks from baseY down to baseY - depth + 1; flag 2 sends the
                    // change to clients without notifying neighbouring blocks.
                    level.setBlock(cur.set(at.getX() + dx, baseY - k, at.getZ() + dz), ichor, Block.UPDATE_CLIENTS);
                }
            }
        }
        // Rim blocks on about three in four of the solid surface cells bordering the pool, for an
        // irregular shoreline.
        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dz = -r - 1; dz <= r + 1; dz++) {
                // The scan runs one cell past r so that the ring around pool cells at the grid's
                // edge is reached; in treats cells off the grid as not pool.
                if (in(pool, size, r, dx, dz)) continue;
                boolean adjacent = in(pool, size, r, dx + 1, dz) || in(pool, size, r, dx - 1, dz)
                        || in(pool, size, r, dx, dz + 1) || in(pool, size, r, dx, dz - 1);
                // A random number is drawn only for cells beside the pool, and one draw in four
                // skips the cell.
                if (!adjacent || random.nextInt(4) == 0) continue;
                if (solid(level, cur.set(at.getX() + dx, baseY, at.getZ() + dz))
                        && level.getBlockState(cur.move(0, 1, 0)).isAir()) {
                    // cur was moved up to test for air; moving it back down puts the rim on the
                    // surface block itself, replacing that rock.
                    level.setBlock(cur.move(0, -1, 0), cfg.rim().getState(level, random, cur), Block.UPDATE_CLIENTS);
                }
            }
        }
        return true;
    }

    /** True if this cell is held: rock {@code depth} blocks below it, and every neighbour
     * outside the pool solid from the surface down through the pool's depth. */
    private static boolean holds(WorldGenLevel level, boolean[] pool, int size, int r,
                                 BlockPos at, int dx, int dz, int depth, BlockPos.MutableBlockPos cur) {
        int x = at.getX() + dx;
        int y = at.getY();
        int z = at.getZ() + dz;
        // Tests the block just under the pool's bottom layer, since ichor fills depth layers down
        // from y.
        if (!solid(level, cur.set(x, y - depth, z))) return false;
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] s : sides) {
            if (in(pool, size, r, dx + s[0], dz + s[1])) continue; // liquid beside liquid: fine
            for (int k = 0; k < depth; k++) {
                // Checks the same layers the ichor will fill, so a cell whose side opens onto air
                // or fluid is evicted.
                if (!solid(level, cur.set(x + s[0], y - k, z + s[1]))) return false;
            }
        }
        return true;
    }

    private static boolean in(boolean[] pool, int size, int r, int dx, int dz) {
        // The bounds test runs first, so dx or dz one past r counts as outside the pool instead of
        // indexing off the grid.
        return dx >= -r && dx <= r && dz >= -r && dz <= r && pool[(dx + r) * size + dz + r];
    }

    private static boolean solid(WorldGenLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A block carrying any fluid, such as a waterlogged one, does not count as rock.
        return state.isSolid() && state.getFluidState().isEmpty();
    }
}
