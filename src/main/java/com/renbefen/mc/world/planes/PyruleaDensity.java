/*
 * Supplies Pyrulea's terrain density by delegating each block position to PyruleaShape.density.
 * The ceiling flag defaults to true when read from data. The map codec and the dispatch codec let
 * the function be named in worldgen data.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.PyruleaShape;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Density function for Pyrulea's terrain, computed by {@link PyruleaShape} for each
 * block; {@code ceiling} is passed through to the shape.
 */
public record PyruleaDensity(boolean ceiling) implements DensityFunction.SimpleFunction {

    public static final MapCodec<PyruleaDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("ceiling", true).forGetter(PyruleaDensity::ceiling))
            .apply(i, PyruleaDensity::new));

    public static final KeyDispatchDataCodec<PyruleaDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    @Override
    public double compute(FunctionContext context) {
        // The shape is sampled once per block using integer block coordinates, and the ceiling
        // setting is passed along to it.
        return PyruleaShape.density(context.blockX(), context.blockY(), context.blockZ(), ceiling);
    }

    @Override
    public double minValue() {
        // These declared bounds must cover every value PyruleaShape.density returns, because other
        // density functions may rely on them.
        return -1.0;
    }

    @Override
    public double maxValue() {
        return 1.0;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        // Returning CODEC lets this function be written back into worldgen data.
        return CODEC;
    }
}
