/*
 * Turns a HedronShape's voxel map into blocks. build places each voxel at an offset from an
 * anchor, choosing the block from the voxel's part and the style. crash tilts a ruined shape,
 * sinks its lowest voxel below the ground, builds it destructively, and then calls scar to roughen
 * the surface around the impact. depth and build's return value report how far the hull extends
 * below its anchor.
 */
package com.renbefen.mc.world;

import com.renbefen.mc.core.world.HedronShape;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopperCollection;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Builds hedrons from a voxel shape, either intact or as a crashed ruin. */
public final class Hedron {

    /** How the hedron's blocks are picked. */
    public record Style(boolean lit, boolean ancient) {

        /** Still flying — the glyphs burn. */
        public static final Style FLOATING = new Style(true, false);

        /** Fallen — the copper oxidized, the glyphs out. */
        public static final Style RUIN = new Style(false, true);
    }

    private Hedron() {}

    /** Place the shape around {@code anchor}; returns the position of its lowest voxel. */
    public static BlockPos build(LevelAccessor level, BlockPos anchor, HedronShape shape, Style style,
            boolean destructive) {
        Map<HedronShape.Voxel, HedronShape.Part> voxels = shape.voxels();
        for (Map.Entry<HedronShape.Voxel, HedronShape.Part> e : voxels.entrySet()) {
            HedronShape.Voxel v = e.getKey();
            BlockPos pos = anchor.offset(v.x(), v.y(), v.z());
            // When not destructive, any position holding a non-replaceable block is skipped, so
            // the placed hull can have gaps. The returned position is still computed from the full
            // shape.
            if (!destructive && !level.getBlockState(pos).canBeReplaced()) {
                continue;
            }
            level.setBlock(pos, block(e.getValue(), style), Block.UPDATE_CLIENTS);
        }
        HedronShape.Voxel low = HedronShape.lowest(voxels);
        return anchor.offset(low.x(), low.y(), low.z());
    }

    /** A ruined hull with its nose set a few blocks into the ground, then a scar of debris around the impact. */
    public static void crash(WorldGenLevel level, BlockPos ground, double diameter, double length, int roll,
            RandomSource random) {
        double base = diameter;
        // atan(0.5) is the angle whose tangent is one half, about 26.6 degrees. roll counts
        // quarter turns, so roll 3 becomes 3π/2 radians.
        double elevation = Math.atan(0.5);
        HedronShape shape = new HedronShape(base, length, elevation, roll * Math.PI / 2.0, 0.0);

        Map<HedronShape.Voxel, HedronShape.Part> voxels = shape.voxels();
        HedronShape.Voxel nose = HedronShape.lowest(voxels);

        // Example: diameter 5 gives burial 2 + 2 = 4. Subtracting the nose offset then puts the
        // lowest voxel exactly 4 blocks below the ground position.
        int burial = 2 + (int) (diameter / 2.0);
        BlockPos anchor = new BlockPos(ground.getX() - nose.x(), ground.getY() - burial - nose.y(),
                ground.getZ() - nose.z());
        build(level, anchor, shape, Style.RUIN, true);

        scar(level, ground, diameter, random);
    }

    public static void scar(WorldGenLevel level, BlockPos impact, double diameter, RandomSource random) {
        // Diameter 5 gives radius 8. A cell is kept with a chance of about 1.1 - d/radius: always
        // at the center, 0.6 at d = 4, and 0.1 at the rim.
        int radius = (int) Math.ceil(diameter) + 3;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > radius || random.nextDouble() > 1.1 - d / radius) {
                    continue;
                }
                int x = impact.getX() + dx;
                int z = impact.getZ() + dz;
                // WORLD_SURFACE_WG height minus one is the topmost non-air block of the column as
                // world generation sees it.
                BlockPos surface = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1, z);
                if (!level.getFluidState(surface).isEmpty()) {
                    continue;
                }
                BlockState under = level.getBlockState(surface);
                // Only solid ground with air directly above is changed, so water, non-solid tops
                // such as plants, and covered blocks are left alone.
                if (!under.isSolid() || !level.getBlockState(surface.above()).isAir()) {
                    continue;
                }
                float pick = random.nextFloat();
                // The split is 0.55 / 0.25 / 0.20 between coarse dirt, gravel and tuff.
                BlockState gouge = pick < 0.55f ? Blocks.COARSE_DIRT.defaultBlockState()
                        : pick < 0.80f ? Blocks.GRAVEL.defaultBlockState() : Blocks.TUFF.defaultBlockState();
                level.setBlock(surface, gouge, Block.UPDATE_CLIENTS);

                // Debris sits only outside the hull's footprint, where d exceeds diameter + 0.5
                // (5.5 to 8 for diameter 5), on about one kept cell in 14.
                if (d > diameter + 0.5 && random.nextInt(14) == 0) {
                    BlockState debris = random.nextBoolean() ? Blocks.TUFF_BRICK_SLAB.defaultBlockState()
                            : Blocks.CHISELED_TUFF_BRICKS.defaultBlockState();
                    level.setBlock(surface.above(), debris, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** A chain of up to {@code length} links hanging straight down from {@code top}, in the style's copper; it stops at the first block in its way. */
    public static void hangChain(WorldGenLevel level, BlockPos top, int length, Style style) {
        WeatheringCopperCollection.ByState<Block> chain = Blocks.COPPER_CHAIN.waxed();
        BlockState link = (style.ancient() ? chain.oxidized() : chain.unaffected()).defaultBlockState();
        for (int i = 0; i < length && level.getBlockState(top.below(i)).canBeReplaced(); i++) {
            level.setBlock(top.below(i), link, Block.UPDATE_CLIENTS);
        }
    }

    /** Depth the hull reaches below its center. */
    public static int depth(HedronShape shape) {
        // The lowest y is negative below the center, so a lowest y of -6 yields a depth of 6.
        return -HedronShape.lowest(shape.voxels()).y();
    }

    private static BlockState block(HedronShape.Part part, Style style) {
        return switch (part) {
            case TIP -> Blocks.TUFF_BRICKS.defaultBlockState();
            case BAND -> copper(style);
            // Unlit glyphs fall back to the same copper as the bands, so a ruin shows no glyph
            // pattern.
            case GLYPH -> style.lit() ? Blocks.OCHRE_FROGLIGHT.defaultBlockState() : copper(style);
            case CARVING -> Blocks.CHISELED_TUFF.defaultBlockState();
            case BODY -> Blocks.POLISHED_TUFF.defaultBlockState();
        };
    }

    static BlockState copper(Style style) {
        // Waxed copper does not weather in the world, so the chosen oxidation stage stays fixed.
        WeatheringCopperCollection.ByState<Block> cut = Blocks.CUT_COPPER.waxed();
        return (style.ancient() ? cut.oxidized() : cut.unaffected()).defaultBlockState();
    }
}
