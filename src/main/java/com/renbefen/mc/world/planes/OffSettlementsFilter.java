/*
 * Rejects a placement position on ground a settlement has levelled: the column test is the one
 * SettledCanyonCarver keeps carvers out with (a levelling weight of at least 0.02 in the plane's
 * flattening map). Outside the renbefen dimensions nothing is levelled and every position passes.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.MapCodec;
import com.renbefen.mc.registry.ModDensityFunctions;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/** Keeps a feature off levelled settlement ground. */
public final class OffSettlementsFilter extends PlacementFilter {
    public static final MapCodec<OffSettlementsFilter> CODEC = MapCodec.unit(new OffSettlementsFilter());

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        double[] settled = SettledCanyonCarver.settled(context.getLevel().getChunk(pos), pos);
        return settled == null || settled[0] < 0.02;
    }

    @Override
    public PlacementModifierType<?> type() {
        return ModDensityFunctions.OFF_SETTLEMENTS.get();
    }
}
