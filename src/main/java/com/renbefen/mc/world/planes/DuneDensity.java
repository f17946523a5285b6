/*
 * Adds a dune layer on top of a wrapped density function. For each column it blends the dune
 * height toward a base level by the map's mask weight, giving a crest, and caches that crest per
 * thread. Each point then gets the larger of the terrain density and a ramp that rises below the
 * crest. Columns with almost no mask weight keep the terrain as it is. mapChildren rebuilds the
 * record so that visitors reach the wrapped function.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.Dunes;

import java.util.Arrays;

import net.minecraft.resources.Identifier;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Raises dunes over the terrain where the map's mask allows them: dunes only ever
 * {@linkplain Math#max(double, double) add} density, they never carve.
 *
 * <p>The dune crest is the dune height blended toward a base level by the mask weight.
 */
public record DuneDensity(DensityFunction argument, Identifier map, int blocksPerPixel) implements DensityFunction {
    public static final MapCodec<DuneDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.CODEC.fieldOf("argument").forGetter(DuneDensity::argument),
            Identifier.CODEC.fieldOf("map").forGetter(DuneDensity::map),
            Codec.intRange(1, 4096).fieldOf("blocks_per_pixel").forGetter(DuneDensity::blocksPerPixel)
    ).apply(i, DuneDensity::new));

    public static final KeyDispatchDataCodec<DuneDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    /** The base level the dune height is blended toward where the mask is weak. */
    static final double CREST = 66.0;

    /** Vertical blocks over which the dune density ramps up below the crest. */
    private static final double HEIGHT = 6.0;

    /**
     * Per-thread cache with one slot per column of a 16x16 area. Long.MIN_VALUE marks a slot that
     * has never been filled, and CRESTS holds the value that matches each key.
     */
    private static final ThreadLocal<long[]> KEYS = ThreadLocal.withInitial(() -> {
        long[] k = new long[256];
        Arrays.fill(k, Long.MIN_VALUE);
        return k;
    });

    private static final ThreadLocal<double[]> CRESTS = ThreadLocal.withInitial(() -> new double[256]);

    double crest(int x, int z) {
        // The slot comes from the low four bits of x and z. For example, x=17 and z=-1 give 1 |
        // 15<<4 = 241, so columns 16 blocks apart share a slot and the full key tells them apart.
        int slot = (x & 15) | (z & 15) << 4;
        // The map and scale are mixed into the key so that instances with a different mask or
        // scale, sharing this thread's cache, recompute rather than reuse a crest.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL) ^ ((long) map.hashCode() << 20) ^ blocksPerPixel;
        long[] keys = KEYS.get();
        double[] crests = CRESTS.get();
        if (keys[slot] != key) {
            // Worked example: with m=0.5 and a dune height of 80, the crest is 66+(80-66)*0.5 =
            // 73. NaN is stored for "no dune" so that compute can skip the column.
            double m = MesaDensity.mask(map, blocksPerPixel, x, z);
            // Below this mask weight there is no dune at all.
            crests[slot] = m <= 0.002 ? Double.NaN : CREST + (Dunes.height(x, z) - CREST) * m;
            keys[slot] = key;
        }
        return crests[slot];
    }

    @Override
    public double compute(FunctionContext context) {
        double terrain = argument.compute(context);
        double crest = crest(context.blockX(), context.blockZ());
        if (Double.isNaN(crest)) {
            return terrain;
        }
        // The ramp is the distance below the crest in units of HEIGHT. With a crest of 73, y=70
        // gives 0.5, y=73 gives 0, y=61 and below clamp to 2, and y=79 and above clamp to -1.
        double dune = Math.clamp((crest - context.blockY()) / HEIGHT, -1.0, 2.0);
        return Math.max(terrain, dune);
    }

    @Override
    public void fillArray(double[] array, ContextProvider provider) {
        provider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        return new DuneDensity(visitor.apply(argument), map, blocksPerPixel);
    }

    @Override
    public double minValue() {
        // The ramp can fall to -1 and reach 2, so the bounds cover that range as well as the
        // wrapped function's.
        return Math.min(-1.0, argument.minValue());
    }

    @Override
    public double maxValue() {
        return Math.max(2.0, argument.maxValue());
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
