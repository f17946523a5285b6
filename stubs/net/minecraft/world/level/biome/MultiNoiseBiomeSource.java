/* Plain stand-in for Minecraft's MultiNoiseBiomeSource: the biome whose climate ranges lie nearest the climate sampled at a position, from the list in its dimension file. */
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public class MultiNoiseBiomeSource extends BiomeSource {
    record Entry(Holder<Biome> biome, Climate.ParameterPoint parameters) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryFileCodec.create(Registries.BIOME, Biome.DIRECT_CODEC, false).fieldOf("biome").forGetter(Entry::biome),
                Climate.ParameterPoint.CODEC.fieldOf("parameters").forGetter(Entry::parameters)
        ).apply(i, Entry::new));
    }

    /**
     * Reads only an inline biomes list; Minecraft also accepts a named preset here.
     */
    static final MapCodec<MultiNoiseBiomeSource> CODEC = Entry.CODEC.listOf(1, Integer.MAX_VALUE).fieldOf("biomes")
            .xmap(MultiNoiseBiomeSource::new, s -> s.biomes);

    private final List<Entry> biomes;

    MultiNoiseBiomeSource(List<Entry> biomes) { this.biomes = biomes; }

    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        double[] climate = (sampler == null ? new Climate.Sampler() : sampler).sample(x, y, z);
        Entry best = biomes.getFirst();
        // A plain scan in which ties keep the earlier entry; Minecraft searches a tree of
        // quantized ranges.
        for (Entry e : biomes) if (e.parameters().fitness(climate) < best.parameters().fitness(climate)) best = e;
        return best.biome();
    }
    @Override public Set<Holder<Biome>> possibleBiomes() { return biomes.stream().map(Entry::biome).collect(java.util.stream.Collectors.toSet()); }
    @Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }
}
