/*
 * Lets surface rules select blocks by New Phyrexia part, with an optional noise band to split one
 * part into variants. The codec reads the part by its id and the band bounds, which default to −2
 * and 2. apply() returns a condition that reads the context's current block coordinates each time
 * it is tested. It checks the part first, then compares the variant noise against the half-open
 * band.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.PhyrexiaSpheres;

import java.util.Arrays;

import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * A surface rule condition: true where {@link PhyrexiaSpheres#part} is the given part and
 * {@link PhyrexiaSpheres#variant} lies in {@code [noise_min, noise_max)}.
 */
public record PhyrexiaPartCondition(PhyrexiaSpheres.Part part, double noiseMin,
                                    double noiseMax) implements SurfaceRules.ConditionSource {
    /**
     * Maps the JSON string to the Part whose id matches; an unknown id becomes a decode error
     * naming it.
     */
    private static final Codec<PhyrexiaSpheres.Part> PART = Codec.STRING.comapFlatMap(
            s -> Arrays.stream(PhyrexiaSpheres.Part.values())
                    .filter(p -> p.id.equals(s)).findFirst()
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "unknown New Phyrexia part " + s)),
            p -> p.id);

    public static final MapCodec<PhyrexiaPartCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(PART.fieldOf("part").forGetter(PhyrexiaPartCondition::part),
                    Codec.DOUBLE.optionalFieldOf("noise_min", -2.0).forGetter(PhyrexiaPartCondition::noiseMin),
                    Codec.DOUBLE.optionalFieldOf("noise_max", 2.0).forGetter(PhyrexiaPartCondition::noiseMax))
            .apply(i, PhyrexiaPartCondition::new));

    @Override
    public MapCodec<? extends SurfaceRules.ConditionSource> codec() {
        return CODEC;
    }

    @Override
    public SurfaceRules.Condition apply(SurfaceRules.Context context) {
        // The coordinates are read from the context on each test rather than captured at apply
        // time.
        return () -> {
            int x = context.blockX;
            int y = context.blockY;
            int z = context.blockZ;
            if (PhyrexiaSpheres.part(x, y, z) != part) return false;
            // a full-range band passes on the part alone, without sampling the noise
            if (noiseMin <= -1.0 && noiseMax >= 1.0) return true;
            double n = PhyrexiaSpheres.variant(x, y, z);
            // The band is half-open: a variant equal to noiseMax fails, one equal to noiseMin
            // passes.
            return n >= noiseMin && n < noiseMax;
        };
    }
}
