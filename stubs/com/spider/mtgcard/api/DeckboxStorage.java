/* Small working replacement for the mtgcard mod's DeckboxStorage, written from this mod's calls: one JSON file per deckbox id under the world's folder. */
package com.spider.mtgcard.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import org.jspecify.annotations.Nullable;

public final class DeckboxStorage {
    private DeckboxStorage() {}

    public record Record(String type, String name, List<ItemStack> items) {}

    public static Path path(MinecraftServer server, UUID id) {
        return server.getWorldPath(LevelResource.ROOT).resolve("mtgcard_deckboxes").resolve(id + ".json");
    }

    public static Optional<Record> load(MinecraftServer server, RegistryAccess registries, UUID id) {
        Path file = path(server, id);
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            DynamicOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
            NonNullList<ItemStack> items = NonNullList.withSize(json.get("size").getAsInt(), ItemStack.EMPTY);
            for (JsonElement e : json.getAsJsonArray("slots")) {
                JsonObject slot = e.getAsJsonObject();
                int i = slot.get("slot").getAsInt();
                if (i >= 0 && i < items.size()) items.set(i, ItemStack.CODEC.parse(ops, slot.get("item")).result().orElse(ItemStack.EMPTY));
            }
            return Optional.of(new Record(json.get("type").getAsString(), json.get("name").getAsString(), items));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Writes the record's file; without an id there is nothing to key it by, and nothing is written. */
    public static void save(MinecraftServer server, RegistryAccess registries, @Nullable UUID id, String type, String name, NonNullList<ItemStack> items) {
        if (id == null) return;
        DynamicOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("name", name);
        json.addProperty("size", items.size());
        JsonArray slots = new JsonArray();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            int index = i;
            ItemStack.CODEC.encodeStart(ops, items.get(i)).result().ifPresent(item -> {
                JsonObject slot = new JsonObject();
                slot.addProperty("slot", index);
                slot.add("item", item);
                slots.add(slot);
            });
        }
        json.add("slots", slots);
        try {
            Path file = path(server, id);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
