/*
 * Worldgen feature that, only on New Phyrexia, pours fluid into the bottoms of drop routes that
 * reach the chunk being decorated. For each route, it asks PhyrexiaSpheres for the drop centre
 * seen from each chunk corner and skips duplicates and centres out of reach. It then reads the
 * route's bottom height and fills air in the four layers just below it, within the route's radius.
 * It returns true only when at least one block was set.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.registry.ModBlocks;
import com.renbefen.mc.world.PlaneGuard;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Fills the bottom of each drop route on New Phyrexia with a pool: ichor where the route drops to the Seedcore,
 * water elsewhere.
 * <p>
 * For every drop near enough to reach the chunk, the air in the four blocks below the route's bottom is filled,
 * in every column of the chunk within the drop's radius of its centre.
 */
public final class DropPoolFeature extends Feature<NoneFeatureConfiguration> {
    public DropPoolFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        if (!PlaneGuard.in(level, PlaneGuard.NEW_PHYREXIA)) {
            return false;
        }

        // Masking off the low four bits gives the chunk's minimum corner, negatives included: -5
        // becomes -16.
        int x0 = ctx.origin().getX() & ~15, z0 = ctx.origin().getZ() & ~15;
        boolean placed = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int k = 0; k < PhyrexiaSpheres.ROUTES.size(); k++) {
            var route = PhyrexiaSpheres.ROUTES.get(k);
            // Ichor for a route down to the Seedcore, water otherwise.
            BlockState fluid = route.lower() == PhyrexiaSpheres.Sphere.SEEDCORE
                    ? ModBlocks.ICHOR.get().defaultBlockState()
                    : Blocks.WATER.defaultBlockState();
            // Lacuna routes get a 13.0 block radius and others 4.5; the same radius drives both
            // the reach test and the column test.
            double radius = route.lacuna() ? 13.0 : 4.5;

            // The drop centre found from each corner of the chunk, each centre handled once.
            Set<Long> seen = new HashSet<>();
            for (int[] corner : new int[][]{{x0, z0}, {x0 + 15, z0}, {x0, z0 + 15}, {x0 + 15, z0 + 15}}) {
                int[] c = PhyrexiaSpheres.centre(k, corner[0], corner[1]);
                // Packs x into the high 32 bits and z into the low 32; masking z stops its sign
                // from overwriting x, so (-1, 2) and (0, 2) give different keys.
                if (!seen.add(((long) c[0] << 32) ^ (c[1] & 0xFFFFFFFFL))) {
                    continue;
                }
                // Skip drops too far away to reach this chunk.
                double reach = radius + 1;
                // A box test against the chunk widened by radius + 1 on every side; only centres
                // inside it can touch a column here.
                if (c[0] < x0 - reach || c[0] > x0 + 15 + reach || c[1] < z0 - reach || c[1] > z0 + 15 + reach) {
                    continue;
                }
                // Element 1 of routeSpan is used as the route's bottom height.
                int bottom = PhyrexiaSpheres.routeSpan(route, c[0], c[1])[1];

                for (int x = x0; x < x0 + 16; x++) {
                    for (int z = z0; z < z0 + 16; z++) {
                        // Only columns within the drop's radius of its centre.
                        if (Math.hypot(x - c[0], z - c[1]) > radius) {
                            continue;
                        }
                        // Fill the air in the four blocks below the route's bottom.
                        for (int y = bottom - 4; y < bottom; y++) {
                            // Example: with a bottom of 40, layers 36 to 39 are checked, and only
                            // air is replaced, so solid blocks stay.
                            if (level.getBlockState(p.set(x, y, z)).isAir()) {
                                // UPDATE_CLIENTS sends the change to clients without the
                                // neighbour-update flag.
                                level.setBlock(p, fluid, Block.UPDATE_CLIENTS);
                                placed = true;
                            }
                        }
                    }
                }
            }
        }
        return placed;
    }
}
