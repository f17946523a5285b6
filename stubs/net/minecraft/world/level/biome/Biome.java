/* Plain stand-in for Minecraft's Biome: only the members this mod calls, and what a biome file gives the generator (its carvers and its placed features, step by step) and the client (its fog colour). */
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class Biome {
    /** A clear sky's fog, the colour of a biome whose effects name none. */
    private static final int CLEAR_SKY = 0xC0D8FF;

    /** A step's placed features, less the game's own, which no data pack here holds. */
    private static final Codec<List<Holder<PlacedFeature>>> STEP = new Codec<>() {
        private final Codec<Holder<PlacedFeature>> feature = RegistryFileCodec.create(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC, false);

        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<Holder<PlacedFeature>> input) { return feature.listOf().encodeStart(ops, input); }

        public <T> DataResult<List<Holder<PlacedFeature>>> parse(DynamicOps<T> ops, T input) {
            return ops.getList(input).flatMap(in -> {
                List<Holder<PlacedFeature>> out = new ArrayList<>();
                for (T t : in) {
                    DataResult<Holder<PlacedFeature>> f = feature.parse(ops, t);
                    if (!f.isError()) out.add(f.getOrThrow());
                    else if (!ops.getStringValue(t).result().orElse("").startsWith("minecraft:")) return f.map(List::of);
                }
                return DataResult.success(List.copyOf(out));
            });
        }
    };

    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            RegistryFileCodec.create(Registries.CONFIGURED_CARVER, ConfiguredWorldCarver.DIRECT_CODEC, false).listOf()
                    .optionalFieldOf("carvers", List.of()).forGetter(Biome::carvers),
            STEP.listOf().optionalFieldOf("features", List.of()).forGetter(Biome::features),
            Codec.INT.optionalFieldOf("fog_color", CLEAR_SKY).codec().optionalFieldOf("effects", CLEAR_SKY).forGetter(Biome::getFogColor)
    ).apply(i, Biome::new));

    private final MobSpawnSettings mobSettings = new MobSpawnSettings();
    private final List<Holder<ConfiguredWorldCarver<?>>> carvers;
    private final List<List<Holder<PlacedFeature>>> features;
    private final int fogColor;

    public Biome() { this(List.of(), List.of(), CLEAR_SKY); }
    Biome(List<Holder<ConfiguredWorldCarver<?>>> carvers, List<List<Holder<PlacedFeature>>> features, int fogColor) {
        this.carvers = carvers;
        this.features = features;
        this.fogColor = fogColor;
    }

    public int getFogColor() { return fogColor; }

    public MobSpawnSettings getMobSettings() { return mobSettings; }
    public List<Holder<ConfiguredWorldCarver<?>>> carvers() { return carvers; }
    /** The placed features of each generation step, in step order. */
    public List<List<Holder<PlacedFeature>>> features() { return features; }
}
