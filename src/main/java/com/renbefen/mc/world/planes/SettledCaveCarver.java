/*
 * Wraps the vanilla cave carver using the shared flattening-map lookup. In columns levelled with
 * weight at least 0.02, blocks above the levelled height minus ROOF are left alone, which keeps a
 * solid cap under the flat ground; every other block goes to vanilla carving.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CaveWorldCarver;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * The vanilla cave carver, except that in columns the plane's flattening map has levelled
 * it carves nothing within {@link #ROOF} blocks below the levelled height.
 */
public final class SettledCaveCarver extends CaveWorldCarver {
    /** Depth below the levelled height that caves must keep clear of. */
    static final int ROOF = 12;

    public SettledCaveCarver(Codec<CaveCarverConfiguration> codec) {
        super(codec);
    }

    @Override
    protected boolean carveBlock(CarvingContext context, CaveCarverConfiguration configuration,
            ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeGetter,
            CarvingMask mask, BlockPos.MutableBlockPos blockPos, BlockPos.MutableBlockPos helperPos,
            Aquifer aquifer, MutableBoolean hasGrass) {
        double[] settled = SettledCanyonCarver.settled(chunk, blockPos);
        // settled[1] is the levelled height; for example, a height of 70 refuses y above 58, so
        // caves can still reach y 58 and below.
        if (settled != null && settled[0] >= 0.02 && blockPos.getY() > settled[1] - ROOF) return false;
        return super.carveBlock(context, configuration, chunk, biomeGetter, mask, blockPos, helperPos, aquifer, hasGrass);
    }
}
