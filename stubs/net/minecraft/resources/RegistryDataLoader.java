/*
 * Plain stand-in for Minecraft's RegistryDataLoader, the host's part: reads the data packs'
 * world generation files into their registries through the codecs their kinds read with (every
 * id first, so that a file may name one read later), and binds the tags of biomes, structures and
 * blocks: the packs' tag files, each tag's files merged from the last pack to the first (one that
 * says "replace" drops what came before), and the game's own block tags that the mod and world
 * generation read, as the stand-in's blocks that Minecraft's tag holds.
 */
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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

    /** The game's own small flowers among the stand-in's blocks. */
    private static final Set<String> SMALL_FLOWERS = Set.of("allium", "azure_bluet", "blue_orchid", "cornflower", "lily_of_the_valley", "oxeye_daisy", "poppy");

    /** The game's own block tags that the mod and world generation read, by what their blocks are. */
    private static final Map<String, Predicate<String>> GAME_BLOCK_TAGS = Map.ofEntries(
            Map.entry("dirt", Set.of("dirt", "grass_block", "podzol", "coarse_dirt", "rooted_dirt", "mycelium", "moss_block", "mud")::contains),
            Map.entry("leaves", b -> b.endsWith("_leaves")),
            Map.entry("logs", b -> b.endsWith("_log")),
            Map.entry("sand", Set.of("sand", "red_sand", "suspicious_sand")::contains),
            Map.entry("small_flowers", SMALL_FLOWERS::contains),
            Map.entry("flowers", b -> SMALL_FLOWERS.contains(b)
                    || Set.of("flowering_azalea", "flowering_azalea_leaves", "cherry_leaves", "pink_petals", "wildflowers").contains(b)),
            Map.entry("terracotta", b -> b.endsWith("terracotta") && !b.contains("glazed")),
            Map.entry("planks", b -> b.endsWith("_planks")),
            Map.entry("stairs", b -> b.endsWith("_stairs")),
            Map.entry("slabs", b -> b.endsWith("_slab")),
            Map.entry("wool", b -> b.endsWith("_wool")),
            Map.entry("base_stone_overworld", Set.of("stone", "granite", "diorite", "andesite", "tuff", "deepslate")::contains));

    public static void load(ResourceManager resources, RegistryAccess registries) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        Map<Kind<?>, Map<Identifier, Resource>> files = new LinkedHashMap<>();
        for (Kind<?> kind : WORLDGEN) {
            files.put(kind, list(resources, kind.key.identifier().getPath()));
            files.get(kind).keySet().forEach(id -> Registry.register(registries.lookupOrThrow(kind.key), id, null));
        }
        bindTags(resources, registries.lookupOrThrow(Registries.BIOME));
        bindTags(resources, registries.lookupOrThrow(Registries.STRUCTURE));
        bindTags(resources, BuiltInRegistries.BLOCK);
        files.forEach((kind, found) -> found.forEach((id, file) -> read(kind, id, file, registries, ops)));
    }

    private static <T> void read(Kind<T> kind, Identifier id, Resource file, RegistryAccess registries, RegistryOps<JsonElement> ops) {
        DataResult<T> value = kind.codec.parse(ops, json(file));
        // This stub throws at the first file that fails to read, while Minecraft's loader gathers
        // the failures across the registries and reports them together.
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
        stacks(resources, folder).forEach((id, files) -> {
            List<Holder<T>> entries = tags.computeIfAbsent(TagKey.create(registry.key(), id), k -> new ArrayList<>());
            for (Resource file : files.reversed()) {
                JsonObject tag = json(file).getAsJsonObject();
                if (tag.has("replace") && tag.get("replace").getAsBoolean()) entries.clear();
                for (JsonElement value : tag.getAsJsonArray("values")) {
                    String name = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                    // Entries naming another tag with # are skipped, and an unknown id is dropped
                    // silently, while Minecraft adds the named tag's members and fails on a
                    // missing entry unless it is marked not required.
                    if (!name.startsWith("#")) registry.get(Identifier.parse(name)).ifPresent(entries::add);
                }
            }
        });
        // These entries are added after the pack files are applied, so a pack tag of the same name
        // with replace set to true cannot drop them, as it would drop the game's entries in
        // Minecraft.
        if (registry == (Registry<?>) BuiltInRegistries.BLOCK) GAME_BLOCK_TAGS.forEach((name, test) -> {
            List<Holder<T>> entries = tags.computeIfAbsent(TagKey.create(registry.key(), Identifier.withDefaultNamespace(name)), k -> new ArrayList<>());
            registry.stream().filter(b -> test.test(registry.getKey(b).getPath())).forEach(b -> entries.add(registry.wrapAsHolder(b)));
        });
        registry.bindTags(tags);
    }

    /** Each tag file's packs' files under a folder of every namespace, by the tag's id. */
    private static Map<Identifier, List<Resource>> stacks(ResourceManager resources, String folder) {
        Map<Identifier, List<Resource>> out = new LinkedHashMap<>();
        resources.listResourceStacks(folder, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> out.put(
                Identifier.fromNamespaceAndPath(file.getNamespace(), file.getPath().substring(folder.length() + 1, file.getPath().length() - 5)), stack));
        return out;
    }

    private static JsonElement json(Resource file) {
        try (Reader in = file.openAsReader()) {
            return JsonParser.parseReader(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
