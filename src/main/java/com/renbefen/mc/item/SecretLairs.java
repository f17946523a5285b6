/*
 * Loads the Secret Lair drop list from a bundled JSON resource on first use and keeps it for the
 * rest of the run. Callers can then look a drop up by id, pick one at random, price it in
 * emeralds, or turn it into an item stack. The stack stores only the drop's id in its custom data,
 * and read recovers that id, so the id is what links a stack back to its entry in all().
 */
package com.renbefen.mc.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.registry.ModItems;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

/**
 * The Secret Lair drops bundled in {@code data/renbefen/secret_lairs/drops.json}.
 * The drops surface as loose Secret Lair items, as trader offers, and as a chance from loot.
 */
public final class SecretLairs {
    /**
     * Key of the compound in an item's custom data that holds the drop id; stack writes it and
     * read looks for it, so both must use the same value.
     */
    static final String STAMP = "renbefen_lair";

    public record Card(String name, String number, String type, String rarity, String scryfall, boolean foil) {}

    public record Drop(String id, String name, List<Card> cards) {}

    /**
     * Null until all() first runs; after that it holds the parsed map, even when that map is empty
     * or only partly filled.
     */
    private static volatile Map<String, Drop> drops;

    private SecretLairs() {}

    public static Map<String, Drop> all() {
        Map<String, Drop> d = drops;
        if (d != null) return d;
        Map<String, Drop> out = new LinkedHashMap<>();
        // A missing resource leaves out empty, and a parse error stops reading but keeps the drops
        // parsed before it; either way the result is cached below, so the file is never read
        // again.
        try (InputStream in = SecretLairs.class.getResourceAsStream(
                "/data/renbefen/secret_lairs/drops.json")) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement el : root.getAsJsonArray("drops")) {
                    JsonObject o = el.getAsJsonObject();
                    List<Card> cards = new ArrayList<>();
                    for (JsonElement ce : o.getAsJsonArray("cards")) {
                        JsonObject c = ce.getAsJsonObject();
                        cards.add(new Card(c.get("name").getAsString(), c.get("number").getAsString(),
                                c.get("type").getAsString(), c.get("rarity").getAsString(),
                                c.get("scryfall").getAsString(), c.get("foil").getAsBoolean()));
                    }
                    // A repeated id replaces the earlier drop but keeps the position where that id
                    // first appeared, because LinkedHashMap does not reorder a key that is put
                    // again.
                    out.put(o.get("id").getAsString(), new Drop(o.get("id").getAsString(),
                            o.get("name").getAsString(), List.copyOf(cards)));
                }
            }
        } catch (Exception e) {
            RenbefenMod.LOGGER.warn("Couldn't read the Secret Lair drops: {}", e.toString());
        }
        drops = out;
        return out;
    }

    public static Optional<Drop> find(String id) {
        return Optional.ofNullable(all().get(id));
    }

    public static Optional<Drop> random(Random rng) {
        List<Drop> list = new ArrayList<>(all().values());
        // The empty check keeps nextInt from getting a bound of zero, which would throw; otherwise
        // every drop has equal odds.
        return list.isEmpty() ? Optional.empty() : Optional.of(list.get(rng.nextInt(list.size())));
    }

    /** A loose Secret Lair item carrying {@code drop}'s id. */
    public static ItemStack stack(Drop drop) {
        ItemStack stack = new ItemStack((ItemLike) ModItems.SECRET_LAIR.get());
        // update merges into any custom data the stack already has, nesting a compound that holds
        // the id under STAMP.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag t = new CompoundTag();
            t.putString("id", drop.id());
            tag.put(STAMP, t);
        });
        stack.set(DataComponents.ITEM_NAME,
                Component.literal("Secret Lair: " + drop.name()).withStyle(ChatFormatting.GOLD));
        return stack;
    }

    static Optional<String> read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Optional.empty();
        CompoundTag tag = data.copyTag();
        if (!tag.contains(STAMP)) return Optional.empty();
        // Also empty when the stamped compound has no string id.
        return tag.getCompound(STAMP).flatMap(t -> t.getString("id"));
    }

    /** The emerald price of a lair offer: bigger drops cost more, capped. */
    public static int price(Drop drop) {
        // Six emeralds per card, clamped to the range 16 to 64: 2 cards give 12, which rises to
        // 16; 5 cards give 30; 11 cards give 66, which falls to 64.
        return Math.min(64, Math.max(16, drop.cards().size() * 6));
    }
}
