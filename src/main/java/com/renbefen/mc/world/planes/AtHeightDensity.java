/*
 * Wraps another density function so it is always sampled at one fixed Y with the caller's X and Z,
 * making the result constant down any column.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * A density function evaluated at a fixed height, whatever the Y of the
 * context it is asked at.
 */
public record AtHeightDensity(DensityFunction argument, int y) implements DensityFunction {

    public static final MapCodec<AtHeightDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.CODEC.fieldOf("argument").forGetter(AtHeightDensity::argument),
            Codec.INT.fieldOf("y").forGetter(AtHeightDensity::y)).apply(i, AtHeightDensity::new));

    public static final KeyDispatchDataCodec<AtHeightDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    @Override
    public double compute(FunctionContext ctx) {
        return argument.compute(new SinglePointContext(ctx.blockX(), y, ctx.blockZ()));
    }

    @Override
    public void fillArray(double[] array, ContextProvider provider) {
        // Filling directly sends every cell through compute, so the argument is never filled at
        // the original Ys.
        provider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        // Rebuilding keeps y, so visitors that rewrite the argument leave the fixed height in
        // place.
        return new AtHeightDensity(visitor.apply(argument), y);
    }

    @Override
    public double minValue() {
        // Bounds pass straight through, since only where the argument is sampled changes, not its
        // range.
        return argument.minValue();
    }

    @Override
    public double maxValue() {
        return argument.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
