/*
 * Parses a JSON object into immutable rules that tie cards to forgeable gear items, assign item
 * ids to named pools, and group item ids under land names. When a section or key is missing, parse
 * uses the same defaults as NONE, so an empty object yields rules equal to NONE. Every lookup
 * scans its list in JSON order and returns the first match, so a duplicate card, item or land
 * membership resolves to the earliest entry.
 */
package com.renbefen.mc.core.forge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The mod's Forge rules — gear recipes, scrap pools, and the land stack — parsed
 * from a {@code forge.json} object. Pure (Gson only), no Minecraft types.
 *
 * <p>Item ids here are bare {@code "<namespace>:<path>"} strings.
 */
public record ForgeRules(List<ForgeRules.Gear> gear, String scrapPool, String finePool,
        List<String> fine, List<ForgeRules.Land> lands, int landStack, String landPool) {

    public record Gear(String card, String item, Map<String, Integer> materials,
            Map<String, Integer> enchantments, String name) {
        /** Convenience: a gear forge without enchantments or a rename. */
        public Gear(String card, String item, Map<String, Integer> materials) {
            // An empty enchantments map and an empty name mean the forged item gets no
            // enchantments and no rename.
            this(card, item, materials, Map.of(), "");
        }

        /** Convenience: a gear forge without a rename. */
        public Gear(String card, String item, Map<String, Integer> materials,
                Map<String, Integer> enchantments) {
            this(card, item, materials, enchantments, "");
        }
    }

    public record Land(Set<String> items, String land) {}

    /**
     * These values match the fallbacks in parse, so parse of an empty object returns a record
     * equal to this one.
     */
    public static final ForgeRules NONE =
            new ForgeRules(List.of(), "scrap", "forge", List.of(), List.of(), 64, "basics");

    public static ForgeRules parse(JsonObject o) {
        List<Gear> gear = new ArrayList<>();
        if (o.has("gear")) {
            for (JsonElement el : o.getAsJsonArray("gear")) {
                JsonObject g = el.getAsJsonObject();
                Map<String, Integer> materials = new LinkedHashMap<>();
                if (g.has("materials")) {
                    // Values must be JSON integers. Map.copyOf later drops this insertion order,
                    // while enchantments keep their JSON order through unmodifiableMap.
                    g.getAsJsonObject("materials").entrySet().forEach(e -> materials.put(e.getKey(), e.getValue().getAsInt()));
                }
                Map<String, Integer> enchantments = new LinkedHashMap<>();
                if (g.has("enchantments")) {
                    g.getAsJsonObject("enchantments").entrySet().forEach(e -> enchantments.put(e.getKey(), e.getValue().getAsInt()));
                }
                // A gear entry must have both "card" and "item"; if either is missing, g.get
                // returns null and the call throws.
                gear.add(new Gear(g.get("card").getAsString(), g.get("item").getAsString(),
                        Map.copyOf(materials), Collections.unmodifiableMap(enchantments),
                        g.has("name") ? g.get("name").getAsString() : ""));
            }
        }

        JsonObject scrap = o.has("scrap") ? o.getAsJsonObject("scrap") : new JsonObject();
        List<String> fine = new ArrayList<>();
        // "fine" holds path prefixes, not full ids, and poolFor tests item paths against them.
        if (scrap.has("fine")) scrap.getAsJsonArray("fine").forEach(f -> fine.add(f.getAsString()));

        JsonObject landsObj = o.has("lands") ? o.getAsJsonObject("lands") : new JsonObject();
        List<Land> lands = new ArrayList<>();
        if (landsObj.has("by_land")) {
            // Each by_land key becomes a land name and its array lists that land's item ids; an id
            // listed under several lands resolves to the first land in landFor.
            landsObj.getAsJsonObject("by_land").entrySet().forEach(e -> {
                Set<String> items = new LinkedHashSet<>();
                e.getValue().getAsJsonArray().forEach(i -> items.add(i.getAsString()));
                lands.add(new Land(Set.copyOf(items), e.getKey()));
            });
        }

        return new ForgeRules(List.copyOf(gear),
                scrap.has("pool") ? scrap.get("pool").getAsString() : "scrap",
                scrap.has("fine_pool") ? scrap.get("fine_pool").getAsString() : "forge",
                List.copyOf(fine), List.copyOf(lands),
                landsObj.has("stack") ? landsObj.get("stack").getAsInt() : 64,
                landsObj.has("pool") ? landsObj.get("pool").getAsString() : "basics");
    }

    public Optional<Gear> gearFor(String cardName) {
        return gear.stream().filter(g -> g.card().equals(cardName)).findFirst();
    }

    public Optional<Gear> gearOf(String itemId) {
        return gear.stream().filter(g -> g.item().equals(itemId)).findFirst();
    }

    public Optional<String> landFor(String itemId) {
        return lands.stream().filter(l -> l.items().contains(itemId)).map(Land::land).findFirst();
    }

    /** Pool for an item id: the fine pool when its path starts with a fine prefix, else scrap. */
    public String poolFor(String itemId) {
        // Only the text after the first colon is kept. For example, "mc:iron_sword" becomes
        // "iron_sword", while an id with no colon is matched whole.
        String path = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
        // With fine ["iron"], "iron_sword" goes to finePool. With an empty fine list, every id
        // goes to scrapPool.
        return fine.stream().anyMatch(path::startsWith) ? finePool : scrapPool;
    }
}
