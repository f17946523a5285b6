/*
 * Wraps the vanilla canyon carver so that no block is carved in any column whose levelling weight
 * in the plane's flattening map is at least 0.02, at any height; all other blocks go to the
 * vanilla carveBlock. The settled lookup is shared with the cave carver.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CanyonWorldCarver;
import net.minecraft.world.level.levelgen.carver.CarvingContext;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * The vanilla canyon carver, except that it leaves alone every column the plane's
 * flattening map has levelled.
 */
public final class SettledCanyonCarver extends CanyonWorldCarver {
    public SettledCanyonCarver(Codec<CanyonCarverConfiguration> codec) {
        super(codec);
    }

    @Override
    protected boolean carveBlock(CarvingContext context, CanyonCarverConfiguration configuration,
            ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeGetter,
            CarvingMask mask, BlockPos.MutableBlockPos blockPos, BlockPos.MutableBlockPos helperPos,
            Aquifer aquifer, MutableBoolean hasGrass) {
        double[] settled = settled(chunk, blockPos);
        // settled[0] is the levelling weight; returning false leaves the block uncarved.
        if (settled != null && settled[0] >= 0.02) return false;
        return super.carveBlock(context, configuration, chunk, biomeGetter, mask, blockPos, helperPos, aquifer, hasGrass);
    }

    /** The owning {@code renbefen:<plane>_flat} map's settlement at this column, if any. */
    static double[] settled(ChunkAccess chunk, BlockPos pos) {
        // Gives null when the chunk's height accessor is not a Level or the dimension is outside
        // the renbefen namespace, and then vanilla carving runs as usual.
        if (!(chunk.levelHeightAccessor instanceof Level level)
                || !level.dimension().identifier().getNamespace().equals("renbefen")) return null;
        // The map id is the dimension path plus _flat, so a dimension renbefen:x reads
        // renbefen:x_flat.
        Identifier map = Identifier.fromNamespaceAndPath("renbefen",
                level.dimension().identifier().getPath() + "_flat");
        // A null result means the column isn't levelled.
        return FlattenDensity.levelledAt(map, pos.getX(), pos.getZ());
    }
}
