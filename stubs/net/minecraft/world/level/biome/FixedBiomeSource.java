/* Plain stand-in for Minecraft's FixedBiomeSource: one biome everywhere, read from its dimension file. */
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public class FixedBiomeSource extends BiomeSource {
    static final MapCodec<FixedBiomeSource> CODEC = RegistryFileCodec.create(Registries.BIOME, Biome.DIRECT_CODEC, false)
            .fieldOf("biome").xmap(FixedBiomeSource::new, s -> s.biome);

    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) { this.biome = biome; }

    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return biome; }
    @Override public Set<Holder<Biome>> possibleBiomes() { return Set.of(biome); }
    @Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }
}
