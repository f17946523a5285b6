/* Plain stand-in for Minecraft's CarverConfiguration: what every carver's configuration gives the stand-in's carving: how likely a chunk is to start one, and at what heights. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

public class CarverConfiguration {
    public final float probability;
    public final HeightProvider y;

    protected CarverConfiguration(float probability, HeightProvider y) {
        this.probability = probability;
        this.y = y;
    }

    protected static <C extends CarverConfiguration> Codec<C> codec(java.util.function.BiFunction<Float, HeightProvider, C> make) {
        MapCodec<C> map = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0, 1).fieldOf("probability").forGetter((C c) -> c.probability),
                HeightProvider.CODEC.fieldOf("y").forGetter((C c) -> c.y)
        ).apply(i, make::apply));
        return map.codec();
    }
}
