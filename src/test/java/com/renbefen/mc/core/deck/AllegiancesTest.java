/*
 * Checks `Allegiances.of`, which names the god, clan or tribe that a deck belongs to on a given
 * plane, and gives an empty result when nothing fits.
 */
package com.renbefen.mc.core.deck;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class AllegiancesTest {

    /**
     * The type line doubles as the card name, with the given colours and quantity.
     */
    private static DeckList.Entry card(String typeLine, int qty, String... colors) {
        return new DeckList.Entry(new CardInfo(typeLine, "s", "1", typeLine, Set.of(colors), Map.of(), 0, "common"), qty);
    }

    @Test
    void aDeckClaimsItsGodClanOrTribeByPlane() {
        var red = new DeckList(List.of(), List.of(card("Instant", 4, "R"), card("Basic Land — Island", 20, "U")), List.of());
        // The red instants win although the blue Islands outnumber them 20 to 4.
        assertEquals(Optional.of("Purphoros"), Allegiances.of("theros", red));
        // green and blue fit Sultai and Temur; a mostly green deck takes Temur, led by green
        var simic = new DeckList(List.of(), List.of(card("Sorcery", 3, "G"), card("Instant", 1, "U")), List.of());
        assertEquals(Optional.of("Temur"), Allegiances.of("tarkir", simic));
        var elves = new DeckList(List.of(), List.of(card("Creature — Elf Warrior", 8, "G")), List.of());
        // Eight green elf warriors claim the Elf tribe on lorwyn.
        assertEquals(Optional.of("Elf"), Allegiances.of("lorwyn", elves));
        // An empty deck claims nothing.
        assertEquals(Optional.empty(), Allegiances.of("theros", new DeckList(List.of(), List.of(), List.of())));
    }
}
