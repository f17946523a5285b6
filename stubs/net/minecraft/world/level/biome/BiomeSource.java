/* Plain stand-in for Minecraft's BiomeSource: only the members this mod calls, and the source types a dimension file names. A plain source answers one plain biome everywhere. */
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class BiomeSource {
    public static final Codec<BiomeSource> CODEC = BuiltInRegistries.BIOME_SOURCE.byNameCodec()
            .dispatch("type", s -> s.codec(), c -> c);

    private final Holder<Biome> biome = Holder.direct(new Biome());

    public static void bootstrap(Registry<MapCodec<? extends BiomeSource>> registry) {
        Registry.register(registry, Identifier.withDefaultNamespace("fixed"), FixedBiomeSource.CODEC);
        Registry.register(registry, Identifier.withDefaultNamespace("multi_noise"), MultiNoiseBiomeSource.CODEC);
    }

    /** The biome at a position in quarter-block coordinates, for the climate the sampler gives there. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return biome; }

    /** Every biome this source may give. */
    public Set<Holder<Biome>> possibleBiomes() { return Set.of(biome); }
    protected MapCodec<? extends BiomeSource> codec() { return MapCodec.unit(this); }
}
