/*
 * Maps a Phyrexia sphere to a depth layer and derives duel difficulty and loot scaling from it,
 * and decides whether a praetor tolerates a deck by comparing the praetor's single color with the
 * main color mainColor finds.
 */
package com.renbefen.mc.core.world;

import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.progress.Spark;

import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

/**
 * The Phyrexia dungeon: spheres as depth, layer = 9 − ordinal. Deeper spheres
 * mean stronger floor mages and better loot. Pure and Minecraft-free
 * (Spark + DeckList only).
 */
public final class PhyrexiaDepth {

    private PhyrexiaDepth() {
    }

    /** Depth layer: 9 minus the sphere's ordinal. */
    public static int layer(PhyrexiaSpheres.Sphere sphere) {
        return 9 - sphere.ordinal();
    }

    /** Floor-duel bracket by depth: layers up to 2 get 2, up to 5 get 3, deeper 4 —
     * with a one-in-four chance of a bump one bracket up below bracket 4. */
    public static int mageBracket(PhyrexiaSpheres.Sphere sphere, Random rng) {
        int layer = layer(sphere);
        // Example: layer 4 gives bracket 3 and a roll of 0 on nextInt(4) bumps it to 4; at bracket
        // 4 the rng is not drawn from.
        int bracket = layer <= 2 ? 2 : (layer <= 5 ? 3 : 4);
        if (bracket < 4 && rng.nextInt(4) == 0) bracket++;
        return bracket;
    }

    /** Loot score multiplier by depth: layer 9 pays +200%. */
    public static double lootMultiplier(PhyrexiaSpheres.Sphere sphere) {
        // Layer 1 pays 1.0 and each deeper layer adds 0.25, so layer 9 gives 3.0.
        return 1 + 0.25 * (layer(sphere) - 1);
    }

    /** A deck's main color: its commanders' color identity when that is a
     * single Spark color, otherwise the plurality color its nonland cards
     * demand. Empty for colorless decks. */
    public static Optional<Spark.Color> mainColor(DeckList deck) {
        Set<Spark.Color> commanders = deck.commanders().isEmpty()
                ? Set.of() : Spark.colorsOf(deck);
        if (commanders.size() == 1) return Optional.of(commanders.iterator().next());
        EnumMap<Spark.Color, Integer> count = new EnumMap<>(Spark.Color.class);
        for (List<DeckList.Entry> source : List.of(deck.commanders(), deck.main()))
            for (DeckList.Entry e : source) {
                // Cards whose type line contains "Land" are skipped; a null type line still
                // counts.
                if (e.card().typeLine() != null && e.card().typeLine().contains("Land")) continue;
                // Each color in a card's identity gets that entry's quantity, so a four-of
                // two-color card adds 4 to both.
                for (String c : e.card().colorIdentity())
                    Spark.Color.of(c).ifPresent(k -> count.merge(k, e.qty(), Integer::sum));
            }
        Spark.Color best = null;
        // Colors are scanned in enum order with a strict >, so ties go to the earliest color.
        for (Spark.Color c : Spark.Color.values())
            if (count.getOrDefault(c, 0) > 0
                    && (best == null || count.get(c) > count.get(best))) best = c;
        return Optional.ofNullable(best);
    }

    /** True only for a one-color praetor whose color matches the deck's main
     * color; colorless decks and multicolor praetors never match. */
    public static boolean tolerates(Set<String> praetorColors, Optional<Spark.Color> deckColor) {
        // Spark.Color.of yields an Optional, compared directly with the deck color.
        return praetorColors.size() == 1
                && deckColor.isPresent()
                && Spark.Color.of(praetorColors.iterator().next()).equals(deckColor);
    }
}
