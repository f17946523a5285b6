/*
 * Works out which of the eight tribes a deck builds toward by tallying creature subtypes across
 * its commanders and main deck, and gives the words used for each tribe's people in prose.
 * lorwynTribe relies on creatureTypes to pull subtypes off each card's type line, then picks the
 * tribe with the largest copy count at or above MIN. folk builds on people, and both are pure
 * lookups.
 */
package com.renbefen.mc.core.deck;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Which Lorwyn tribe a deck is built around, read from the creature types on its cards, and how
 * the tribes are named in prose.
 */
public final class Tribes {
    private Tribes() {}

    /** The eight tribes of Lorwyn, in set order. */
    public static final List<String> LORWYN = List.of(
            "Kithkin", "Elf", "Faerie", "Goblin", "Giant", "Treefolk", "Merfolk", "Elemental");

    /** Creatures a deck needs of a tribe before it counts as building toward that tribe. */
    public static final int MIN = 8;

    /**
     * The tribe a deck is built around, if it is building toward one. The most-run tribe wins;
     * on a tie, the tribe listed first in the set.
     */
    public static Optional<String> lorwynTribe(DeckList deck) {
        Map<String, Integer> count = new HashMap<>();
        for (var list : List.of(deck.commanders(), deck.main())) {
            for (DeckList.Entry e : list) {
                for (String sub : creatureTypes(e.card().typeLine())) {
                    for (String t : LORWYN) {
                        // Counts are weighted by each entry's quantity and keyed by the set's own
                        // spelling, so "elf" on a type line counts as Elf; a card with two tribe
                        // subtypes counts toward both.
                        if (sub.equalsIgnoreCase(t)) count.merge(t, e.qty(), Integer::sum);
                    }
                }
            }
        }
        return count.entrySet().stream()
                .filter(e -> e.getValue() >= MIN)
                .max(Map.Entry.<String, Integer>comparingByValue()
                        .thenComparing(e -> -LORWYN.indexOf(e.getKey())))
                .map(Map.Entry::getKey);
    }

    /** The creature types after the dash on a type line -- empty for anything that is not one. */
    public static List<String> creatureTypes(String typeLine) {
        if (typeLine == null || !(typeLine.contains("Creature")
                || typeLine.contains("Tribal") || typeLine.contains("Kindred"))) return List.of();
        int dash = typeLine.indexOf('—');
        // "Creature — Elf Warrior" gives [Elf, Warrior]; a type line without the em dash gives
        // nothing.
        return dash < 0 ? List.of() : List.of(typeLine.substring(dash + 1).trim().split("\\s+"));
    }

    /** What a tribe's people are called in the prose -- "treefolk", but Goblins are "boggarts". */
    public static String folk(String tribe) {
        return switch (tribe) {
            case "Elf" -> "elves";
            // These stay as people returns them, so Elemental reads "flamekin" with no s, while
            // Goblin becomes "boggarts" and Merfolk "merrows" through the default branch.
            case "Kithkin", "Treefolk", "Elemental" -> people(tribe);
            default -> people(tribe) + "s";
        };
    }

    /** The singular of [folk]. */
    public static String people(String tribe) {
        return switch (tribe) {
            case "Goblin" -> "boggart";
            case "Elemental" -> "flamekin";
            case "Merfolk" -> "merrow";
            default -> tribe.toLowerCase(Locale.ROOT);
        };
    }
}
