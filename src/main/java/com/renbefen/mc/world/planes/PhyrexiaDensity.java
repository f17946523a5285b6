/*
 * Exposes the New Phyrexia terrain math as world-gen density functions, one record per named
 * output, so data-driven noise settings can refer to them by the "output" key. compute() reads the
 * block coordinates of each sample and dispatches on the output to the matching PhyrexiaSpheres
 * query. It maps route and meeting lookups onto fixed values. The functions are leaves that are
 * sampled block by block. Each reports the value range the generator may rely on: ±2 for depth and
 * ±1 for the rest.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.PhyrexiaSpheres;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The New Phyrexia terrain as density functions over the shared {@link PhyrexiaSpheres}
 * field, one per {@link Output}.
 */
public record PhyrexiaDensity(Output output) implements DensityFunction {

    /**
     * The serialized names are the values accepted in the "output" field, for example {"output":
     * "carve"}.
     */
    public enum Output implements StringRepresentable {
        /** {@link PhyrexiaSpheres#layers}. */
        LAYERS("layers"),
        /** {@link PhyrexiaSpheres#trench}. */
        TRENCH("trench"),
        /** {@link PhyrexiaSpheres#shapes}. */
        SHAPES("shapes"),
        /** +1 where a positive route is painted, else −1. */
        TOWER("tower"),
        /** −1 where a negative route is painted, else +1. */
        CARVE("carve"),
        /** The depth parameter of the height, in [-2, 2]. */
        DEPTH("depth"),
        /** The code of the meeting here, or −1 outside any. */
        MEETING("meeting");

        public static final Codec<Output> CODEC = StringRepresentable.fromEnum(Output::values);
        private final String name;

        Output(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    public static final MapCodec<PhyrexiaDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(Output.CODEC.fieldOf("output").forGetter(PhyrexiaDensity::output))
            .apply(i, PhyrexiaDensity::new));
    public static final KeyDispatchDataCodec<PhyrexiaDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    @Override
    public double compute(FunctionContext context) {
        int x = context.blockX();
        int y = context.blockY();
        int z = context.blockZ();
        return switch (output) {
            case LAYERS -> PhyrexiaSpheres.layers(x, y, z);
            case TRENCH -> PhyrexiaSpheres.trench(x, y, z);
            case SHAPES -> PhyrexiaSpheres.shapes(x, y, z);
            // A route value of 0 yields −1 here and +1 for CARVE, so an unpainted block neither
            // raises a tower nor cuts a carve.
            case TOWER -> PhyrexiaSpheres.routeAt(x, y, z) > 0 ? 1.0 : -1.0;
            case CARVE -> PhyrexiaSpheres.routeAt(x, y, z) < 0 ? -1.0 : 1.0;
            case DEPTH -> PhyrexiaSpheres.depthParameter(y);
            case MEETING -> {
                PhyrexiaSpheres.Meeting m = PhyrexiaSpheres.meetingAt(x, y, z);
                // The meeting's code is returned as a double; −1 marks a block outside every
                // meeting.
                yield m == null ? -1.0 : m.code();
            }
        };
    }

    // Sampled per block, directly.
    @Override
    public void fillArray(double[] array, ContextProvider provider) {
        // Every point in the array is filled by a call to compute().
        provider.fillAllDirectly(array, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        return this; // leaf: no child functions
    }

    @Override
    public double minValue() {
        // DEPTH is the only output with a wider band; all others are reported as lying within [−1,
        // 1].
        return output == Output.DEPTH ? -2.0 : -1.0;
    }

    @Override
    public double maxValue() {
        return output == Output.DEPTH ? 2.0 : 1.0;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
