/* Plain stand-in for Minecraft's HeightProvider: a height drawn evenly between two anchors, the one kind ("minecraft:uniform") the shipped data uses. */
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;

public record HeightProvider(String type, VerticalAnchor minInclusive, VerticalAnchor maxInclusive) {
    public static final Codec<HeightProvider> CODEC = RecordCodecBuilder.<HeightProvider>create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(HeightProvider::type),
            VerticalAnchor.CODEC.fieldOf("min_inclusive").forGetter(HeightProvider::minInclusive),
            VerticalAnchor.CODEC.fieldOf("max_inclusive").forGetter(HeightProvider::maxInclusive)
    ).apply(i, HeightProvider::new)).validate(h -> h.type.equals("minecraft:uniform") || h.type.equals("uniform")
            ? DataResult.success(h) : DataResult.error(() -> "Unknown height provider " + h.type));

    /** A height between the anchors, both included, in a world from minY, height blocks high. */
    public int sample(RandomSource random, int minY, int height) {
        int low = minInclusive.resolveY(minY, height), high = maxInclusive.resolveY(minY, height);
        return high < low ? low : low + random.nextInt(high - low + 1);
    }
}
