/*
 * Builds a card pool from a JSON object and draws cards from it in two ways. pick chooses a rarity
 * among those present, by its fixed weight, and then a card of that rarity uniformly. pickWeighted
 * gives every card its rarity weight divided by that rarity's card count, scaled by a caller's
 * factor, and draws across all cards at once. The grouping by rarity is rebuilt on every call.
 */
package com.renbefen.mc.core.cards;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbefen.mc.core.deck.CardInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * One named pool of cards to draw from.
 */
public record CardPool(String id, String name, List<CardInfo> cards) {

    /** Draw weights: 55 common, 30 uncommon, 12 rare, 3 mythic. Unknown rarities count as rare. */
    public enum Rarity {
        COMMON(55), UNCOMMON(30), RARE(12), MYTHIC(3);

        public final int weight;

        Rarity(int weight) {
            this.weight = weight;
        }

        public static Rarity of(String s) {
            // Lowercasing means "Common" matches COMMON. Null and any unlisted value, such as
            // "special", weigh as RARE.
            return switch (s == null ? "" : s.toLowerCase(Locale.ROOT)) {
                case "common" -> COMMON;
                case "uncommon" -> UNCOMMON;
                case "mythic" -> MYTHIC;
                default -> RARE;
            };
        }
    }

    public static CardPool parse(String id, JsonObject o) {
        List<CardInfo> cards = new ArrayList<>();
        // A missing cards array, or a card without name, set or cn, fails with an exception. The
        // other fields have defaults.
        for (JsonElement el : o.getAsJsonArray("cards")) {
            JsonObject c = el.getAsJsonObject();
            Set<String> ci = new LinkedHashSet<>();
            if (c.has("ci")) c.getAsJsonArray("ci").forEach(e -> ci.add(e.getAsString()));
            Map<String, String> legal = new LinkedHashMap<>();
            // Each listed format maps to the value "legal". A repeated format only overwrites its
            // own entry.
            if (c.has("legal")) c.getAsJsonArray("legal").forEach(e -> legal.put(e.getAsString(), "legal"));
            // A missing type or sid becomes an empty string and a missing rarity becomes "common".
            // The seventh argument is always 0 here.
            cards.add(new CardInfo(
                c.get("name").getAsString(),
                c.get("set").getAsString(),
                c.get("cn").getAsString(),
                c.has("type") ? c.get("type").getAsString() : "",
                Set.copyOf(ci),
                Map.copyOf(legal),
                0,
                c.has("rarity") ? c.get("rarity").getAsString() : "common",
                c.has("sid") ? c.get("sid").getAsString() : ""));
        }
        return new CardPool(id, o.has("name") ? o.get("name").getAsString() : id, List.copyOf(cards));
    }

    /** One random card: a rarity by its weights, then any card of that rarity. */
    public Optional<CardInfo> pick(Random rng) {
        // EnumMap iterates in declaration order, COMMON to MYTHIC, which fixes the order in which
        // the roll is reduced.
        Map<Rarity, List<CardInfo>> byRarity = new EnumMap<>(Rarity.class);
        for (CardInfo c : cards) {
            byRarity.computeIfAbsent(Rarity.of(c.rarity()), r -> new ArrayList<>()).add(c);
        }
        if (byRarity.isEmpty()) return Optional.empty();
        int total = 0;
        // Only rarities that are present count. A pool of commons and rares totals 67, and a roll
        // of 60 lands on RARE: 60-55 = 5, then 5-12 < 0.
        for (Rarity r : byRarity.keySet()) total += r.weight;
        int roll = rng.nextInt(total);
        for (var e : byRarity.entrySet()) {
            roll -= e.getKey().weight;
            if (roll < 0) return Optional.of(e.getValue().get(rng.nextInt(e.getValue().size())));
        }
        // Not reached while the rarity weights are positive, since the roll is below their sum and
        // every present weight is subtracted.
        return Optional.empty();
    }

    /**
     * One card, weighted: each card gets its rarity's weight split evenly across the cards of
     * that rarity, times {@code factor} (negative values count as zero). Empty when every
     * weight is zero.
     */
    public Optional<CardInfo> pickWeighted(Random rng, ToDoubleFunction<CardInfo> factor) {
        Map<Rarity, Integer> perRarity = new EnumMap<>(Rarity.class);
        for (CardInfo c : cards) perRarity.merge(Rarity.of(c.rarity()), 1, Integer::sum);
        double[] weights = new double[cards.size()];
        double total = 0;
        for (int i = 0; i < cards.size(); i++) {
            CardInfo c = cards.get(i);
            Rarity r = Rarity.of(c.rarity());
            // Two mythics with a factor of 1.5 each weigh 3/2*1.5 = 2.25. With equal factors, each
            // rarity's total share stays fixed however many cards it has.
            weights[i] = (double) r.weight / perRarity.get(r) * Math.max(0, factor.applyAsDouble(c));
            total += weights[i];
        }
        // The test is negated so that a NaN total, which Math.max passes through from a NaN
        // factor, also returns empty.
        if (!(total > 0)) return Optional.empty();
        double roll = rng.nextDouble() * total;
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) return Optional.of(cards.get(i));
        }
        // Covers rounding that leaves the roll at or above zero after the last weight.
        return Optional.of(cards.getLast());
    }
}
