/*
 * Turns imported deck data into `DeckList`s. A Moxfield deck and an MTGJSON precon file are each
 * parsed, and `DeckAssembly.plan` matches a deck's needs against owned card stacks. `NameMatch`
 * finds cards by either half of a two-faced name.
 */
package com.renbefen.mc.core.deck;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DeckImportTest {

    /**
     * The deck has one commander, three mainboard Elves, and a sideboard of one Study, a Lesson,
     * and two Spares.
     */
    static final MoxfieldDeck DECK = MoxfieldDeck.parse(JsonParser.parseString("""
            {"name":"Elves","publicId":"abc123XYZ","format":"commander",
             "commanders":{"Leader":{"quantity":1,"card":{"name":"Leader","set":"cmr","cn":"1","type_line":"Legendary Creature — Elf","color_identity":["G"],"legalities":{"commander":"legal"}}}},
             "mainboard":{"Elf":{"quantity":3,"card":{"name":"Elf","set":"lrw","cn":"7","type_line":"Creature — Elf","legalities":{"commander":"Legal"}}}},
             "sideboard":{"Study":{"quantity":1,"card":{"name":"Study","type_line":"Sorcery — Lesson"}},
                          "Spare":{"quantity":2,"card":{"name":"Spare","type_line":"Instant"}}}}
            """).getAsJsonObject());

    @Test
    void aListedDeckBecomesADeckList() {
        assertEquals(Optional.of("abc123XYZ"), MoxfieldDeck.parseId("https://www.moxfield.com/decks/abc123XYZ"));
        assertEquals(Optional.of("abc123XYZ"), MoxfieldDeck.parseId("abc123XYZ"));
        // A deck path on another host gives no id.
        assertTrue(MoxfieldDeck.parseId("https://example.com/decks/abc123XYZ").isEmpty());
        assertTrue(MoxfieldDeck.apiUrl("abc123XYZ").endsWith("/abc123XYZ"));
        // The underscore is dropped for Moxfield's format name.
        assertEquals("standardbrawl", MoxfieldDeck.moxfieldFormat("standard_brawl"));
        // The card count of 7 is 1 + 3 + 3 and includes the sideboard.
        assertEquals(7, DECK.cardCount());
        assertEquals(3, DECK.sideboardCount());
        DeckList d = DECK.toDeckList();
        assertEquals(1, d.commanderCount());
        // Moxfield's "Legal" is lowercased to "legal".
        assertEquals("legal", d.main().getFirst().card().legality("commander"));
        assertEquals(0, DECK.withoutSideboard().sideboardCount());
        // With true, only Study, the Lesson, stays in the sideboard; Spare is dropped.
        assertEquals(List.of("Study"), DECK.withoutSideboard(true).toDeckList().sideboard().stream().map(e -> e.card().name()).toList());
    }

    @Test
    void aPreconFileBecomesADeckList() {
        // Keeps only the file names whose type is in the given set.
        var files = MtgjsonDeck.files(JsonParser.parseString(
                "[{\"fileName\":\"A_C21\",\"type\":\"Commander Deck\"},{\"fileName\":\"B\",\"type\":\"Theme Deck\"}]").getAsJsonArray(),
                Set.of("Commander Deck"));
        assertEquals(List.of("A_C21"), files);
        DeckList d = MtgjsonDeck.parse(JsonParser.parseString("""
                {"commander":[{"name":"Boss","setCode":"C21","number":"1","type":"Legendary Creature","colorIdentity":["B"],"legalities":{"commander":"Legal"},"count":1}],
                 "mainBoard":[{"name":"Swamp","setCode":"C21","number":"300","type":"Basic Land — Swamp","count":30,"identifiers":{"scryfallId":"x"}}]}
                """).getAsJsonObject());
        assertEquals(1, d.commanderCount());
        assertEquals(30, d.mainCount());
        assertEquals("legal", d.commanders().getFirst().card().legality("commander"));
        // The Scryfall id is taken from the identifiers object.
        assertEquals("x", d.main().getFirst().card().scryfallId());
        assertTrue(d.sideboard().isEmpty());
    }

    @Test
    void assemblyTakesExactPrintingsFirstAndNeverMoreThanOwned() {
        // One need is 3 Elves of any printing for main, the other 2 Elves of printing lrw 7 for
        // side.
        var needs = List.of(new DeckAssembly.Need<>("Elf", "", "", 3, "main"),
                new DeckAssembly.Need<>("Elf", "lrw", "7", 2, "side"));
        // Slot 1 holds the exact printing, with name and set in other letter cases, and slot 2
        // holds another printing.
        var owned = List.of(new DeckAssembly.Owned<>("elf", "LRW", "7", 2, "slot1"),
                new DeckAssembly.Owned<>("Elf", "m10", "5", 2, "slot2"));
        var plan = DeckAssembly.plan(needs, owned);
        // The exact-printing need is served first, from slot 1. The any-printing need then takes
        // the 2 in slot 2, and 1 stays missing; no slot gives more than it holds.
        assertEquals(List.of(new DeckAssembly.Take<>("slot1", "side", 2), new DeckAssembly.Take<>("slot2", "main", 2)), plan.takes());
        assertEquals(List.of(new DeckAssembly.Missing<>("Elf", 1, "main")), plan.missing());
        // With nothing owned the plan takes nothing.
        assertTrue(DeckAssembly.plan(needs, List.<DeckAssembly.Owned<String>>of()).takes().isEmpty());
    }

    @Test
    void namesMatchAcrossTheHalvesOfTwoFacedCards() {
        Map<String, Integer> byName = Map.of("delver of secrets // insectile aberration", 1, "fire", 2);
        assertEquals(1, NameMatch.find(byName, "Delver of Secrets"));
        // Either face of the joined lowercase key finds it.
        assertEquals(1, NameMatch.find(byName, "Insectile Aberration"));
        // The front half of "Fire // Ice" finds "fire", but "Ice" alone finds nothing.
        assertEquals(2, NameMatch.find(byName, "Fire // Ice"));
        assertNull(NameMatch.find(byName, "Ice"));
    }
}
