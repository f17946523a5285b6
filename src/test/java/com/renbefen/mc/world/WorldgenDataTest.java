/*
 * Reads every JSON file under the mod's data folder into a map of folder to id to parsed content,
 * then checks it all in one test. Each open plane other than the overworld, plus the duel plane,
 * must have a dimension file whose generator names shipped noise settings. Each object in a
 * worldgen file whose type key names a "renbefen:" type must parse through that type's codec, with
 * the shipped ids of the folders other files may name bound beforehand. Every template or plane
 * map such an object names must exist on disk, and each "renbefen" entry of the checked type
 * registries must be used by some file.
 */
package com.renbefen.mc.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.duel.DuelArena;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;

import static org.junit.jupiter.api.Assertions.*;

/** The shipped world generation data, read as the types the mod registers read it. */
class WorldgenDataTest {

    /** Per worldgen folder, the registries whose types its files name. */
    private static final Map<String, List<ResourceKey<? extends Registry<?>>>> TYPES = Map.of(
            "noise_settings", List.of(Registries.DENSITY_FUNCTION_TYPE, Registries.MATERIAL_CONDITION),
            "density_function", List.of(Registries.DENSITY_FUNCTION_TYPE),
            "configured_feature", List.of(Registries.FEATURE),
            "configured_carver", List.of(Registries.CARVER),
            "placed_feature", List.of(Registries.PLACEMENT_MODIFIER_TYPE),
            "structure", List.of(Registries.STRUCTURE_TYPE),
            "structure_set", List.of(Registries.STRUCTURE_PLACEMENT),
            "processor_list", List.of(Registries.STRUCTURE_PROCESSOR),
            "template_pool", List.of(Registries.STRUCTURE_POOL_ELEMENT));

    /** Per worldgen folder, the registry a codec looks its files up in when another file names one. */
    private static final Map<String, ResourceKey<? extends Registry<?>>> NAMED = Map.of(
            "structure_set", Registries.STRUCTURE_SET, "processor_list", Registries.PROCESSOR_LIST,
            "configured_feature", Registries.CONFIGURED_FEATURE, "structure", Registries.STRUCTURE,
            "biome", Registries.BIOME, "density_function", Registries.DENSITY_FUNCTION);

    private final ModHost host = ModHost.get();
    private final Path data;
    /** Every shipped file: folder (worldgen ones by their worldgen folder) to id to content. */
    private final Map<String, Map<Identifier, JsonElement>> files = new HashMap<>();

    WorldgenDataTest() throws Exception {
        // The data root sits beside the compiled mod classes, found through the code source of
        // RenbefenMod.
        data = Path.of(RenbefenMod.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("data");
        try (Stream<Path> walk = Files.walk(data)) {
            for (Path f : walk.filter(p -> p.toString().endsWith(".json")).toList()) {
                // Relative paths start with the namespace; backslashes become slashes so the split
                // works with either separator.
                List<String> parts = List.of(data.relativize(f).toString().replace('\\', '/').split("/"));
                int at = parts.get(1).equals("worldgen") ? 2 : 1;
                // A file with nothing below its folder has no id and is skipped.
                if (parts.size() <= at + 1) continue;
                // Subfolders stay in the id: structure/camp/tent.json becomes path camp/tent.
                String path = String.join("/", parts.subList(at + 1, parts.size())).replaceAll("\\.json$", "");
                files.computeIfAbsent(parts.get(at), k -> new HashMap<>()).put(Identifier.fromNamespaceAndPath(parts.get(0), path),
                        JsonParser.parseString(Files.readString(f)));
            }
        }
    }

    @Test
    void everyPlaneHasItsDimensionAndEveryFileOfTheModsTypesReadsThroughTheCodecItsTypeRegistered() {
        // A new set copies the list, so removing the overworld, whose dimension is the game's own,
        // leaves the shared constant as it was.
        Set<Identifier> planes = new HashSet<>(RenbefenCommands.OPEN_PLANES);
        planes.remove(Identifier.withDefaultNamespace("overworld"));
        planes.add(DuelArena.DUEL_PLANE.identifier());
        for (Identifier plane : planes) {
            // A missing dimension folder reads as empty, so the failure comes from the assertion
            // below.
            JsonElement dimension = files.getOrDefault("dimension", Map.of()).get(plane);
            assertNotNull(dimension, plane + " has no dimension");
            Identifier settings = Identifier.parse(dimension.getAsJsonObject().getAsJsonObject("generator").get("settings").getAsString());
            assertTrue(files.get("noise_settings").containsKey(settings), plane + " names no shipped noise settings");
        }

        // Ids first, as a registry loader binds them before reading any file, so a file may name
        // another; the vanilla village is the game's own.
        RegistryAccess named = new RegistryAccess();
        // Each shipped id is registered with a null value, so a reference to it resolves while no
        // content is loaded.
        NAMED.forEach((folder, key) -> files.getOrDefault(folder, Map.of()).keySet()
                .forEach(id -> Registry.register(named.lookupOrThrow(key), id, null)));
        Registry.register(named.lookupOrThrow(Registries.STRUCTURE), Identifier.withDefaultNamespace("village_plains"), null);
        // Registry-aware ops let codecs look named entries up in this access while reading plain
        // JSON.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, named);

        // Type objects that some file parsed through; filled by read.
        Set<Object> used = new HashSet<>();
        TYPES.forEach((folder, keys) -> {
            List<Registry<Object>> registries = keys.stream().map(k -> host.server.registryAccess().<Object>lookupOrThrow(k)).toList();
            files.getOrDefault(folder, Map.of()).forEach((id, json) -> read(json, registries, ops, folder + " " + id, used));
        });
        // Coverage: a "renbefen" type that no file parsed fails the test. Density function types
        // are listed under two folders and so are checked twice, with the same result.
        for (var keys : TYPES.values()) {
            for (var key : keys) {
                Registry<Object> registry = host.server.registryAccess().lookupOrThrow(key);
                registry.stream().filter(t -> registry.getKey(t).getNamespace().equals("renbefen"))
                        .forEach(t -> assertTrue(used.contains(t), registry.getKey(t) + " is used by no shipped file"));
            }
        }
    }

    /** Reads every object of a "renbefen:" type through the codec its registered type gives. */
    private void read(JsonElement e, List<Registry<Object>> registries, RegistryOps<JsonElement> ops, String file, Set<Object> used) {
        // An array is walked element by element; the object test below then ends this call.
        if (e.isJsonArray()) e.getAsJsonArray().forEach(c -> read(c, registries, ops, file, used));
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        // The three keys under which a worldgen object names a dispatched type; values outside the
        // renbefen namespace are skipped.
        for (String key : List.of("type", "processor_type", "element_type")) {
            if (!o.has(key) || !o.get(key).isJsonPrimitive() || !o.get(key).getAsString().startsWith("renbefen:")) continue;
            Identifier id = Identifier.parse(o.get(key).getAsString());
            // The first of the folder's registries that holds the id wins; for noise settings,
            // density function types are searched before material conditions.
            Object type = registries.stream().map(r -> r.getValue(id)).filter(Objects::nonNull).findFirst()
                    .orElseThrow(() -> new AssertionError(file + " names " + id + ", which no type is registered as"));
            // The whole object, its type key included, is parsed by the type's map codec; the
            // assertion throws before used can record a type whose file failed.
            DataResult<?> read = codec(type).codec().parse(ops, o);
            assertFalse(read.isError(), () -> file + ": " + read);
            used.add(type);
        }
        // What a file names by id ships with it: the templates it places and the plane maps it reads.
        for (var name : Map.of("template", "structure/%s.nbt", "location", "structure/%s.nbt", "map", "plane_maps/%s.png").entrySet()) {
            if (!o.has(name.getKey()) || !o.get(name.getKey()).isJsonPrimitive()
                    || !o.get(name.getKey()).getAsString().startsWith("renbefen:")) continue;
            Identifier named = Identifier.parse(o.get(name.getKey()).getAsString());
            // The namespace is known to be renbefen, so only the path is filled in:
            // "renbefen:camp/tent" under template must ship as
            // data/renbefen/structure/camp/tent.nbt.
            assertTrue(Files.exists(data.resolve("renbefen").resolve(name.getValue().formatted(named.getPath()))),
                    file + " names " + named + ", which does not ship");
        }
        // Every member is walked, so objects nested in an already parsed one are checked again on
        // their own.
        o.entrySet().forEach(c -> read(c.getValue(), registries, ops, file, used));
    }

    private static MapCodec<?> codec(Object type) {
        // Entries that are map codecs themselves are used as they stand; the other type objects
        // each hand out their codec, the configured codec for features and carvers. Any other type
        // fails the test with its name.
        return switch (type) {
            case MapCodec<?> c -> c;
            case Feature<?> f -> f.configuredCodec();
            case WorldCarver<?> c -> c.configuredCodec();
            case PlacementModifierType<?> t -> t.codec();
            case StructureType<?> t -> t.codec();
            case StructurePlacementType<?> t -> t.codec();
            case StructurePoolElementType<?> t -> t.codec();
            default -> throw new AssertionError("no codec for " + type);
        };
    }
}
