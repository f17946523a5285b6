/*
 * Plain stand-in for Minecraft's RegistryDataLoader, the host's part: reads the data packs'
 * world generation files into their registries through the codecs their kinds read with (every
 * id first, so that a file may name one read later), and binds the tags of those registries and
 * of blocks: the packs' tag files, and the game's own block tags that world generation reads
 * (dirt, leaves, logs), by what their blocks are.
 */
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;

public final class RegistryDataLoader {
    private RegistryDataLoader() {}

    private record Kind<T>(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {}

    private static final List<Kind<?>> WORLDGEN = List.of(
            new Kind<DensityFunction>(Registries.DENSITY_FUNCTION, DensityFunction.CODEC),
            new Kind<>(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.CODEC),
            new Kind<>(Registries.PROCESSOR_LIST, StructureProcessorType.DIRECT_CODEC),
            new Kind<>(Registries.TEMPLATE_POOL, StructureTemplatePool.DIRECT_CODEC),
            new Kind<>(Registries.CONFIGURED_CARVER, ConfiguredWorldCarver.DIRECT_CODEC),
            new Kind<>(Registries.CONFIGURED_FEATURE, ConfiguredFeature.DIRECT_CODEC),
            new Kind<>(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC),
            new Kind<>(Registries.BIOME, Biome.DIRECT_CODEC),
            new Kind<>(Registries.STRUCTURE, Structure.DIRECT_CODEC),
            new Kind<>(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC));

    /** The game's own block tags that world generation reads. */
    private static final Map<String, Predicate<Block>> GAME_BLOCK_TAGS = Map.of(
            "dirt", b -> Set.of("dirt", "grass_block", "podzol", "coarse_dirt", "rooted_dirt", "mycelium", "moss_block", "mud")
                    .contains(BuiltInRegistries.BLOCK.getKey(b).getPath()),
            "leaves", b -> b instanceof LeavesBlock || BuiltInRegistries.BLOCK.getKey(b).getPath().endsWith("_leaves"),
            "logs", b -> BuiltInRegistries.BLOCK.getKey(b).getPath().endsWith("_log"));

    public static void load(ResourceManager resources, RegistryAccess registries) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        Map<Kind<?>, Map<Identifier, Resource>> files = new LinkedHashMap<>();
        for (Kind<?> kind : WORLDGEN) {
            files.put(kind, list(resources, kind.key.identifier().getPath()));
            files.get(kind).keySet().forEach(id -> Registry.register(registries.lookupOrThrow(kind.key), id, null));
        }
        bindTags(resources, registries.lookupOrThrow(Registries.BIOME));
        bindTags(resources, BuiltInRegistries.BLOCK);
        files.forEach((kind, found) -> found.forEach((id, file) -> read(kind, id, file, registries, ops)));
    }

    private static <T> void read(Kind<T> kind, Identifier id, Resource file, RegistryAccess registries, RegistryOps<JsonElement> ops) {
        DataResult<T> value = kind.codec.parse(ops, json(file));
        if (value.isError()) throw new IllegalStateException("Can't read " + kind.key.identifier().getPath() + " " + id + ": " + value);
        Registry.register(registries.lookupOrThrow(kind.key), id, value.getOrThrow());
    }

    /** The files under a folder of every namespace, by their ids (the path inside the folder, without .json). */
    private static Map<Identifier, Resource> list(ResourceManager resources, String folder) {
        Map<Identifier, Resource> out = new LinkedHashMap<>();
        resources.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> out.put(
                Identifier.fromNamespaceAndPath(file.getNamespace(), file.getPath().substring(folder.length() + 1, file.getPath().length() - 5)), resource));
        return out;
    }

    private static <T> void bindTags(ResourceManager resources, Registry<T> registry) {
        String folder = "tags/" + registry.key().identifier().getPath();
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        list(resources, folder).forEach((id, file) -> {
            List<Holder<T>> entries = tags.computeIfAbsent(TagKey.create(registry.key(), id), k -> new ArrayList<>());
            for (JsonElement value : json(file).getAsJsonObject().getAsJsonArray("values")) {
                String name = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                if (!name.startsWith("#")) registry.get(Identifier.parse(name)).ifPresent(entries::add);
            }
        });
        if (registry == (Registry<?>) BuiltInRegistries.BLOCK) GAME_BLOCK_TAGS.forEach((name, test) -> {
            List<Holder<T>> entries = tags.computeIfAbsent(TagKey.create(registry.key(), Identifier.withDefaultNamespace(name)), k -> new ArrayList<>());
            registry.stream().filter(b -> test.test((Block) b)).forEach(b -> entries.add(registry.wrapAsHolder(b)));
        });
        registry.bindTags(tags);
    }

    private static JsonElement json(Resource file) {
        try (Reader in = file.openAsReader()) {
            return JsonParser.parseReader(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
