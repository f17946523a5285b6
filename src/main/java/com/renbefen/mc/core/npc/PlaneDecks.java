/*
 * Decides whether an NPC deck belongs to a plane, from a plane's JSON settings. fits tries four
 * tests in turn and stops at the first that passes: the plane tag, a shared theme, a tribe with
 * enough cards, or enough cards from the plane's sets. Only commander and main cards are counted;
 * the sideboard never matters.
 */
package com.renbefen.mc.core.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.deck.Tribes;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Which NPC decks belong to a plane: decks tagged with the plane, or carrying one of its themes,
 * or tribal in one of its tribes, or built largely from its sets.
 */
public record PlaneDecks(String plane, double share, Set<String> themes, Set<String> tribes,
        Set<String> sets) {
    /** The theme prefix that binds a deck to a plane. */
    public static final String TAG = "plane:";

    /**
     * The three sets are copied into unmodifiable ones, so the record cannot change after it is
     * built whatever the caller passes in.
     */
    public PlaneDecks {
        themes = Set.copyOf(themes);
        tribes = Set.copyOf(tribes);
        sets = Set.copyOf(sets);
    }

    public static PlaneDecks parse(String plane, JsonObject o) {
        // A missing share defaults to 1.0, and missing lists become empty sets.
        return new PlaneDecks(plane, o.has("share") ? o.get("share").getAsDouble() : 1.0,
                strings(o.getAsJsonArray("themes")), strings(o.getAsJsonArray("tribes")),
                strings(o.getAsJsonArray("sets")));
    }

    private static Set<String> strings(JsonArray a) {
        var out = new LinkedHashSet<String>();
        if (a != null) {
            a.forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }

    /** Whether the deck is this plane's: tagged with it, or matching its themes, tribes or sets. */
    public boolean fits(NpcDeck deck) {
        // The cheap tag and theme checks run first, and the card counts run only when those fail.
        // A deck tagged "plane:innistrad" fits the plane "innistrad" with no further checks.
        return deck.has(TAG + plane) || themes.stream().anyMatch(deck::has) || tribal(deck.deck())
                || ofSets(deck.deck());
    }

    /** At least eight commander or main cards of one of the plane's tribes. */
    private boolean tribal(DeckList deck) {
        if (tribes.isEmpty()) {
            return false;
        }
        // Counts are kept per tribe and summed across commanders and main. A card with two of the
        // plane's creature types adds its quantity to both.
        var count = new HashMap<String, Integer>();
        for (var board : List.of(deck.commanders(), deck.main())) {
            for (var e : board) {
                for (String type : Tribes.creatureTypes(e.card().typeLine())) {
                    // The test returns as soon as one tribe reaches 8. Two entries of 4 Elves each
                    // end the search on the second entry.
                    if (tribes.contains(type) && count.merge(type, e.qty(), Integer::sum) >= 8) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Share of non-basic-land cards that must come from the plane's sets. */
    public static final double SET_SHARE = 0.4;

    /**
     * Whether enough of the deck's commander and main cards come from the plane's sets. Basic lands
     * are not counted; a plane without sets never matches.
     */
    private boolean ofSets(DeckList deck) {
        if (sets.isEmpty()) {
            return false;
        }
        int all = 0;
        int ours = 0;
        for (var board : List.of(deck.commanders(), deck.main())) {
            for (var e : board) {
                String type = e.card().typeLine();
                // A card counts as a basic land when its type line holds both words. A card with a
                // null type line is counted.
                if (type != null && type.contains("Basic") && type.contains("Land")) {
                    continue;
                }
                all += e.qty();
                // The card's set is lowercased before the lookup, so the plane's sets must be
                // listed in lowercase to match.
                if (sets.contains(e.card().set().toLowerCase(Locale.ROOT))) {
                    ours += e.qty();
                }
            }
        }
        // Sixty non-basic cards with 24 from the plane's sets gives 24 ≥ 24, so the deck fits. A
        // deck of only basic lands has all = 0 and never fits.
        return all > 0 && ours >= all * SET_SHARE;
    }
}
