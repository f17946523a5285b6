/*
 * Places a pond as a world-generation feature. place picks two radii from the config, then probes
 * 16 points just outside the ellipse and takes the lowest surface as the water line. It then
 * carves the elliptical bowl, which is deepest where the normalised distance is smallest. A final
 * pass lines the outside of the bowl with rim blocks. Config is read from data through its codec,
 * and every field has a default.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * A small pond dug into the ground: an elliptical bowl, deepest at the centre, filled
 * with water up to the lowest surface point around its edge, with air cleared above it
 * and a shoreline around it.
 */
public final class PondFeature extends Feature<PondFeature.Config> {

    public PondFeature() {
        super(Config.CODEC);
    }

    /** Bed, shoreline and size settings. */
    public record Config(BlockState bed, BlockState bedAccent, BlockState rim,
                         int minRadius, int maxRadius, int maxDepth,
                         float lilyChance) implements FeatureConfiguration {
        /**
         * The codec checks each field's range on its own. It does not require min_radius ≤
         * max_radius; place handles that case itself.
         */
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.optionalFieldOf("bed", Blocks.SAND.defaultBlockState()).forGetter(Config::bed),
                BlockState.CODEC.optionalFieldOf("bed_accent", Blocks.CLAY.defaultBlockState()).forGetter(Config::bedAccent),
                BlockState.CODEC.optionalFieldOf("rim", Blocks.SAND.defaultBlockState()).forGetter(Config::rim),
                Codec.intRange(1, 12).optionalFieldOf("min_radius", 3).forGetter(Config::minRadius),
                Codec.intRange(1, 12).optionalFieldOf("max_radius", 6).forGetter(Config::maxRadius),
                Codec.intRange(1, 6).optionalFieldOf("max_depth", 3).forGetter(Config::maxDepth),
                Codec.floatRange(0F, 1F).optionalFieldOf("lily_chance", 0F).forGetter(Config::lilyChance))
                .apply(i, Config::new));
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource random = ctx.random();
        Config c = ctx.config();
        BlockPos origin = ctx.origin();

        // With min 3 and max 6, span is 3 and nextInt(4) gives radii from 3 to 6. If min is above
        // max, span clamps to 0 and both radii equal minRadius.
        int span = Math.max(0, c.maxRadius() - c.minRadius());
        int rx = c.minRadius() + random.nextInt(span + 1);
        int rz = c.minRadius() + random.nextInt(span + 1);

        // The water line: the lowest terrain just outside the bowl's edge (16 probes),
        // so the water never stands above the surrounding ground.
        int water = Integer.MAX_VALUE;
        for (int a = 0; a < 16; a++) {
            double t = a * Math.PI / 8.0;
            // The probes sit at π/8 steps around an ellipse one block wider than the bowl on each
            // axis.
            int x = origin.getX() + (int) Math.round(Math.cos(t) * (rx + 1));
            int z = origin.getZ() + (int) Math.round(Math.sin(t) * (rz + 1));
            // WORLD_SURFACE_WG gives the first free y above the surface, so subtracting 1 gives
            // the top surface block. Taking the minimum keeps the water from standing above any
            // probed edge.
            water = Math.min(water, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1);
        }
        // Returning false places nothing. This rejects ponds whose water line would sit within
        // four blocks of the world's bottom.
        if (water == Integer.MAX_VALUE || water < level.getMinY() + 4) return false;

        // Bowl interior: an elliptical footprint.
        for (int dx = -rx; dx <= rx; dx++) {
            for (int dz = -rz; dz <= rz; dz++) {
                // This is the normalised ellipse distance, where values up to 1 are inside. For
                // example, with rx = 4, rz = 3, dx = 2 and dz = 0, d = 4/16 = 0.25.
                double d = (double) (dx * dx) / (rx * rx) + (double) (dz * dz) / (rz * rz);
                if (d > 1.0) continue;
                // With maxDepth 3, the centre (d = 0) gets depth 4, d = 0.25 gets 1 + (int) 2.25 =
                // 3, and the edge (d = 1) gets 1. Depth therefore runs from 1 to maxDepth + 1.
                int depth = 1 + (int) ((1.0 - d) * c.maxDepth()); // deepest at the heart
                int x = origin.getX() + dx, z = origin.getZ() + dz;
                // Clear a small air cap above the waterline, then fill the bowl.
                for (int y = water + 1; y <= water + 4; y++) {
                    // Flag 2 sends each change to clients without triggering neighbour updates
                    // during generation.
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                for (int y = water - depth + 1; y <= water; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                // A little bed variation keeps the floor from reading as one flat fill.
                level.setBlock(new BlockPos(x, water - depth, z),
                        random.nextInt(5) == 0 ? c.bedAccent() : c.bed(), Block.UPDATE_CLIENTS);
                // The lily pad goes on the first block of the air cap, after that cap was cleared
                // in the same column, so the air pass does not wipe it out.
                if (c.lilyChance() > 0 && random.nextFloat() < c.lilyChance()) {
                    level.setBlock(new BlockPos(x, water + 1, z), Blocks.LILY_PAD.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }

        // Shoreline: every non-solid block just outside the bowl, from below the bed
        // level up to the waterline, becomes rim so the water stays contained.
        for (int dx = -rx - 1; dx <= rx + 1; dx++) {
            for (int dz = -rz - 1; dz <= rz + 1; dz++) {
                double d = (double) (dx * dx) / (rx * rx) + (double) (dz * dz) / (rz * rz);
                if (d <= 1.0) continue;
                // The rim runs from maxDepth below the water line up to the water line.
                for (int y = water - c.maxDepth(); y <= water; y++) {
                    BlockPos p = new BlockPos(origin.getX() + dx, y, origin.getZ() + dz);
                    // Only non-solid blocks are replaced, so existing stone or dirt stays in
                    // place. Water, air and plants at the edge become rim.
                    if (!level.getBlockState(p).isSolid()) level.setBlock(p, c.rim(), Block.UPDATE_CLIENTS);
                }
            }
        }
        return true;
    }
}
