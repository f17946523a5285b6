/*
 * A worldgen density function that looks up an Eternities shard field by its stored name and
 * returns that field's density at each block's coordinates; the name is the record's only
 * component.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.EternitiesShards;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * A density function that samples the named Eternities shard field at each block.
 */
public record ShardsDensity(String field) implements DensityFunction.SimpleFunction {
    /**
     * A missing field key in the data decodes as eternities.
     */
    public static final MapCodec<ShardsDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(
                    Codec.STRING.optionalFieldOf("field", "eternities").forGetter(ShardsDensity::field)
            ).apply(i, ShardsDensity::new));
    public static final KeyDispatchDataCodec<ShardsDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        // The field is looked up by name on every sample.
        return EternitiesShards.density(EternitiesShards.field(field),
                context.blockX(), context.blockY(), context.blockZ());
    }

    @Override
    public double minValue() {
        // These bounds, -1 and 1, are the range this function reports to the density framework.
        return -1;
    }

    @Override
    public double maxValue() {
        return 1;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
