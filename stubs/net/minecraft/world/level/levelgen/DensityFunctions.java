/*
 * Plain stand-in for Minecraft's DensityFunctions: the game's own density function types that the
 * shipped data names (add, min, max, y_clamped_gradient), a function named by its id, and the
 * game's own named functions the data refers to (the overworld's terrain shape and its 3D noise),
 * written plainly here from their use: rolling ground about y 72 and a noise in [-1, 1].
 */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.DoubleBinaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

public final class DensityFunctions {
    private DensityFunctions() {}

    public static void bootstrap(Registry<MapCodec<? extends DensityFunction>> registry) {
        for (TwoArgument.Kind kind : TwoArgument.Kind.values()) Registry.register(registry, Identifier.withDefaultNamespace(kind.id), kind.codec.codec());
        Registry.register(registry, Identifier.withDefaultNamespace("y_clamped_gradient"), YClampedGradient.CODEC.codec());
    }

    /** The game's own function under a name the data packs do not hold. */
    static Optional<DensityFunction> builtIn(Identifier id) {
        return switch (id.toString()) {
            case "minecraft:overworld/sloped_cheese" -> Optional.of(new GameTerrain(0L, true));
            case "minecraft:overworld/base_3d_noise" -> Optional.of(new GameTerrain(0L, false));
            default -> Optional.empty();
        };
    }

    /** Two functions joined point by point. */
    public record TwoArgument(Kind kind, DensityFunction argument1, DensityFunction argument2) implements DensityFunction {
        public enum Kind {
            ADD("add", Double::sum), MIN("min", Math::min), MAX("max", Math::max);

            final String id;
            final DoubleBinaryOperator op;
            final KeyDispatchDataCodec<TwoArgument> codec;

            Kind(String id, DoubleBinaryOperator op) {
                this.id = id;
                this.op = op;
                this.codec = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                        DensityFunction.CODEC.fieldOf("argument1").forGetter(TwoArgument::argument1),
                        DensityFunction.CODEC.fieldOf("argument2").forGetter(TwoArgument::argument2)
                ).apply(i, (a, b) -> new TwoArgument(this, a, b))));
            }
        }

        @Override public double compute(FunctionContext c) {
            double a = argument1.compute(c);
            // Where the second can't change a min or a max, it is not computed.
            if (kind == Kind.MIN && a <= argument2.minValue() || kind == Kind.MAX && a >= argument2.maxValue()) return a;
            return kind.op.applyAsDouble(a, argument2.compute(c));
        }
        @Override public void fillArray(double[] array, ContextProvider provider) { provider.fillAllDirectly(array, this); }
        @Override public DensityFunction mapChildren(Visitor visitor) {
            return visitor.apply(new TwoArgument(kind, argument1.mapChildren(visitor), argument2.mapChildren(visitor)));
        }
        @Override public double minValue() { return kind.op.applyAsDouble(argument1.minValue(), argument2.minValue()); }
        @Override public double maxValue() { return kind.op.applyAsDouble(argument1.maxValue(), argument2.maxValue()); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return kind.codec; }
    }

    /** From one value at and below fromY to another at and above toY, straight between. */
    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<YClampedGradient> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("from_y").forGetter(YClampedGradient::fromY),
                Codec.INT.fieldOf("to_y").forGetter(YClampedGradient::toY),
                Codec.DOUBLE.fieldOf("from_value").forGetter(YClampedGradient::fromValue),
                Codec.DOUBLE.fieldOf("to_value").forGetter(YClampedGradient::toValue)
        ).apply(i, YClampedGradient::new)));

        @Override public double compute(FunctionContext c) {
            double t = Math.clamp((double) (c.blockY() - fromY) / (toY - fromY), 0.0, 1.0);
            return fromValue + (toValue - fromValue) * t;
        }
        @Override public double minValue() { return Math.min(fromValue, toValue); }
        @Override public double maxValue() { return Math.max(fromValue, toValue); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }
    }

    /** A function named by its id: the registry entry's, read when computed (files may name one read later). */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override public double compute(FunctionContext c) { return function.value().compute(c); }
        @Override public void fillArray(double[] array, ContextProvider provider) { function.value().fillArray(array, provider); }
        @Override public DensityFunction mapChildren(Visitor visitor) { return visitor.apply(new HolderHolder(Holder.direct(function.value().mapChildren(visitor)))); }
        @Override public double minValue() { return function.value().minValue(); }
        @Override public double maxValue() { return function.value().maxValue(); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return function.value().codec(); }
    }

    /**
     * The game's own terrain, plainly: as a shape, ground rolling about y 72 on three scales of
     * noise, roughened by a 3D noise; as the 3D noise alone, that noise. The world seed seeds it
     * when a level's random state is made.
     */
    public static final class GameTerrain implements DensityFunction.SimpleFunction {
        private final long seed;
        private final boolean shape;
        private final ImprovedNoise wide, hills, bumps, rough;
        /** The ground height of the column last asked about: x, z, height. */
        private double[] lastColumn = {Double.NaN, Double.NaN, 0};

        GameTerrain(long seed, boolean shape) {
            this.seed = seed;
            this.shape = shape;
            LegacyRandomSource random = new LegacyRandomSource(seed ^ 0x2545F491L);
            wide = new ImprovedNoise(random);
            hills = new ImprovedNoise(random);
            bumps = new ImprovedNoise(random);
            rough = new ImprovedNoise(random);
        }

        /** This function seeded with the world seed. */
        public GameTerrain seeded(long worldSeed) { return worldSeed == seed ? this : new GameTerrain(worldSeed, shape); }

        @Override public double compute(FunctionContext c) {
            int x = c.blockX(), y = c.blockY(), z = c.blockZ();
            double noise = rough.noise(x / 40.0, y / 28.0, z / 40.0);
            if (!shape) return noise;
            double[] column = lastColumn;
            if (column[0] != x || column[1] != z) lastColumn = column = new double[] {x, z, 72 + 28 * wide.noise(x / 384.0, 0, z / 384.0)
                    + 10 * hills.noise(x / 96.0, 0, z / 96.0) + 3 * bumps.noise(x / 24.0, 0, z / 24.0)};
            return (column[2] - y) / 12.0 + 0.15 * noise;
        }
        @Override public double minValue() { return shape ? -40 : -1; }
        @Override public double maxValue() { return shape ? 40 : 1; }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return null; }
    }
}
