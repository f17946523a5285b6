/*
 * Checks tribe standing and deck-tribe detection. Each Standing.beat call returns a result holding
 * the list of changes and a new Standing, and the loop passes each returned standing into the next
 * beat. Tribes reads creature subtypes from the type lines of a DeckList's entries.
 */
package com.renbefen.mc.core.deck;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class StandingTest {

    @Test
    void beatingATribeCoolsItAndWarmsItsRivalsWithinTheBounds() {
        // Merfolk starts at MAX, so the third assertion shows that beating Giant neither moves an
        // unrelated tribe nor pushes it past the cap.
        var r = new Standing(Map.of("Merfolk", Standing.MAX)).beat("Giant");
        assertEquals(List.of(new Standing.Change("Giant", -1, -1), new Standing.Change("Faerie", 1, 1)), r.changes());
        assertEquals(Standing.MAX, r.standing().with("Merfolk"));
        Standing s = Standing.NONE;
        // Three beats of Elf, starting from NONE, are expected to leave Elf hostile and Goblin
        // friendly.
        for (int i = 0; i < 3; i++) s = s.beat("Elf").standing();
        assertTrue(s.hostile("Elf"));
        assertTrue(s.friendly("Goblin"));
    }

    @Test
    void aDeckBuildsTowardTheLorwynTribeItRunsMost() {
        CardInfo elf = new CardInfo("Elf", "s", "1", "Creature — Elf Warrior", Set.of(), Map.of(), 0, "common");
        CardInfo faerie = new CardInfo("Fae", "s", "2", "Creature — Faerie Rogue", Set.of(), Map.of(), 0, "common");
        // Eight Elf copies and eight Faerie copies tie, and Elf is the expected answer; seven
        // copies of a single tribe are expected to give no tribe at all.
        var deck = new DeckList(List.of(), List.of(new DeckList.Entry(elf, 8), new DeckList.Entry(faerie, 8)), List.of());
        assertEquals("Elf", Tribes.lorwynTribe(deck).orElseThrow());
        var few = new DeckList(List.of(), List.of(new DeckList.Entry(faerie, 7)), List.of());
        assertTrue(Tribes.lorwynTribe(few).isEmpty());
        // A type line with no dash yields an empty list of creature types.
        assertEquals(List.of(), Tribes.creatureTypes("Instant"));
    }
}
