/* Plain stand-in for Minecraft's Climate: only the members this mod calls, and the climate a multi-noise biome source reads: six values sampled from a level's router, and each biome's ranges of them. */
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;
import org.jspecify.annotations.Nullable;

public class Climate {
    /** Samples a router's climate functions; without a router, every value is 0. */
    public static class Sampler {
        private final @Nullable NoiseRouter router;

        public Sampler() { this(null); }
        public Sampler(@Nullable NoiseRouter router) { this.router = router; }

        /** The climate at a position in quarter-block (biome) coordinates. */
        public double[] sample(int x, int y, int z) {
            if (router == null) return new double[6];
            DensityFunction.FunctionContext at = new DensityFunction.SinglePointContext(x << 2, y << 2, z << 2);
            return new double[] {router.temperature().compute(at), router.vegetation().compute(at), router.continents().compute(at),
                    router.erosion().compute(at), router.depth().compute(at), router.ridges().compute(at)};
        }
    }

    /** A range of one climate value, read as [min, max] or as one number. */
    public record Parameter(double min, double max) {
        public static final Codec<Parameter> CODEC = Codec.withAlternative(
                Codec.DOUBLE.listOf(2, 2).xmap(l -> new Parameter(l.get(0), l.get(1)), p -> List.of(p.min, p.max)),
                Codec.DOUBLE.xmap(v -> new Parameter(v, v), p -> p.min));

        double distance(double value) { return value < min ? min - value : value > max ? value - max : 0; }
    }

    /** A biome's climate: its ranges in the order a sampler gives the values, and an offset. */
    public record ParameterPoint(List<Parameter> ranges, double offset) {
        public static final Codec<ParameterPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
                Parameter.CODEC.fieldOf("temperature").forGetter(p -> p.ranges.get(0)),
                Parameter.CODEC.fieldOf("humidity").forGetter(p -> p.ranges.get(1)),
                Parameter.CODEC.fieldOf("continentalness").forGetter(p -> p.ranges.get(2)),
                Parameter.CODEC.fieldOf("erosion").forGetter(p -> p.ranges.get(3)),
                Parameter.CODEC.fieldOf("depth").forGetter(p -> p.ranges.get(4)),
                Parameter.CODEC.fieldOf("weirdness").forGetter(p -> p.ranges.get(5)),
                Codec.DOUBLE.fieldOf("offset").forGetter(ParameterPoint::offset)
        ).apply(i, (t, h, c, e, d, w, o) -> new ParameterPoint(List.of(t, h, c, e, d, w), o)));

        /** How far a sampled climate lies from these ranges: 0 inside all of them. */
        public double fitness(double[] climate) {
            double sum = offset * offset;
            for (int k = 0; k < 6; k++) sum += Math.pow(ranges.get(k).distance(climate[k]), 2);
            return sum;
        }
    }
}
