/*
 * Turns a DeckList into a Forge Deck by resolving each card to its card db name and checking that
 * the engine can build it. convert walks commanders, main deck and sideboard in that order through
 * add, which sends every entry to the deck, the unknown list or the unbuildable list. Build checks
 * go through ForgeScripts, whose per-name cache makes repeated names cheap.
 */
package com.renbefen.mc.engine.forge;

import com.renbefen.mc.core.deck.DeckList;

import forge.StaticData;
import forge.card.CardDb;
import forge.deck.Deck;
import forge.deck.DeckSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Convert a player deck into a Forge deck, noting which of its cards Forge doesn't know and which it
 * knows but can't build.
 */
final class ForgeDecks {
    private ForgeDecks() {
    }

    /** The Forge deck, beside the names the card db doesn't know and the names the engine can't build. */
    record Converted(Deck deck, List<String> unknown, List<String> unbuildable) {
    }

    /**
     * Commanders, main deck and sideboard, each card under its Forge name; cards that don't resolve or
     * don't build are listed instead of added.
     */
    static Converted convert(String name, DeckList list) {
        Deck deck = new Deck(name);
        List<String> unknown = new ArrayList<>();
        List<String> unbuildable = new ArrayList<>();
        add(deck, DeckSection.Commander, list.commanders(), unknown, unbuildable);
        add(deck, DeckSection.Main, list.main(), unknown, unbuildable);
        add(deck, DeckSection.Sideboard, list.sideboard(), unknown, unbuildable);
        return new Converted(deck, unknown, unbuildable);
    }

    private static void add(Deck deck, DeckSection section, List<DeckList.Entry> entries,
            List<String> unknown, List<String> unbuildable) {
        for (DeckList.Entry e : entries) {
            // The two problem lists keep the player's own name, while the deck gets the db name; a
            // card repeated across sections is listed once per section.
            String forgeName = forgeName(e.card().name());
            if (forgeName == null) {
                unknown.add(e.card().name());
            } else if (ForgeScripts.problem(forgeName).isPresent()) {
                // In the card db under that name, but the engine can't build its script.
                unbuildable.add(e.card().name());
            } else {
                // Adds the entry's whole quantity under the db name.
                deck.getOrCreate(section).add(forgeName, e.qty());
            }
        }
    }

    /**
     * The db key for a card name, trying the front face of a "A // B" name too; null when the db has
     * never heard of it.
     */
    static String forgeName(String name) {
        CardDb db = StaticData.instance().getCommonCards();
        if (db.getCard(name) != null) {
            return name;
        }
        int split = name.indexOf(" // ");
        // split > 0 rules out a name that starts with the separator; e.g. Fire // Ice not found
        // whole is tried as Fire, and Fire is returned if the db has it.
        return split > 0 && db.getCard(name.substring(0, split)) != null
                ? name.substring(0, split) : null;
    }
}
