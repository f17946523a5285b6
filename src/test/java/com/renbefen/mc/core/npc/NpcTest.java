/*
 * Checks NPC deck parsing, bracket and difficulty shifts, boss colour fits, mage counts and colour
 * alignment through their static factories, building every input from inline JSON. deck() fills
 * the DECK template with a bracket number and parses it into an NpcDeck. The first test then runs
 * that deck through a format registry, the deck validator and several plane definitions.
 */
package com.renbefen.mc.core.npc;

import com.google.gson.JsonParser;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.format.FormatRegistry;
import com.renbefen.mc.core.format.GameFormat;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class NpcTest {

    /**
     * The single %d is the bracket. The 56 copies of one creature and 4 basic lands make the 60
     * cards counted below, and the "plane:innistrad" theme is what ties the deck to a plane.
     */
    static final String DECK = """
            {"legality_key":"modern","name":"Wolves","format":"modern","bracket":%d,"themes":["plane:innistrad","wolves"],
             "main":[{"name":"Wolf","qty":56,"set":"MID","type":"Creature — Wolf","legal":"legal","limit":-1},
                     {"name":"Forest","qty":4,"type":"Basic Land — Forest","legal":"legal"}]}""";

    /**
     * Fills the template with the given bracket and parses the result under the key "wolves".
     */
    static NpcDeck deck(int bracket) {
        return NpcDeck.parse("wolves", JsonParser.parseString(DECK.formatted(bracket)).getAsJsonObject());
    }

    @Test
    void npcDecksParseIntoLegalDecksOfTheirBracketAndPlane() {
        NpcDeck d = deck(3);
        // Bracket 3 is expected to parse as UPGRADED, whose skill is ADEPT.
        assertEquals(Bracket.UPGRADED, d.bracket());
        assertEquals(Bracket.Skill.ADEPT, d.bracket().skill);
        assertEquals(60, d.deck().mainCount());
        assertTrue(d.planeBound());
        FormatRegistry formats = FormatRegistry.of(List.of(FormatRegistry.parse("modern",
                JsonParser.parseString("{\"name\":\"Modern\",\"legality_key\":\"modern\",\"aliases\":[\"Pioneer Plus\"]}").getAsJsonObject())));
        // The format is found by "pioneer-plus", the lower-case hyphenated form of its "Pioneer
        // Plus" alias, not by its own key.
        GameFormat modern = formats.get("pioneer-plus").orElseThrow();
        assertTrue(DeckValidator.validate(d.deck(), modern).legal());
        // A plane fits the deck in three ways here: an empty definition whose name matches the
        // deck's plane theme, a tribe equal to the creature type, or a set code compared without
        // regard to case ("mid" against "MID"). A set the deck does not use ("neo") does not fit.
        assertTrue(PlaneDecks.parse("innistrad", JsonParser.parseString("{}").getAsJsonObject()).fits(d));
        assertTrue(PlaneDecks.parse("kaldheim", JsonParser.parseString("{\"tribes\":[\"Wolf\"]}").getAsJsonObject()).fits(d));
        assertTrue(PlaneDecks.parse("x", JsonParser.parseString("{\"sets\":[\"mid\"]}").getAsJsonObject()).fits(d));
        assertFalse(PlaneDecks.parse("x", JsonParser.parseString("{\"sets\":[\"neo\"]}").getAsJsonObject()).fits(d));
    }

    @Test
    void bracketsAndDifficultyShiftWithinTheirRanges() {
        // Levels 0 and 9 are expected to give the two end brackets. In these cases difficulty does
        // not push past the ends: BRUTAL lifts OPTIMIZED to COMPETITIVE and leaves MASTER as it
        // is, and EASY leaves EXHIBITION and NOVICE unchanged.
        assertEquals(Bracket.EXHIBITION, Bracket.of(0));
        assertEquals(Bracket.COMPETITIVE, Bracket.of(9));
        assertEquals(2, Bracket.CORE.level);
        assertEquals(Bracket.COMPETITIVE, Difficulty.BRUTAL.deck(Bracket.OPTIMIZED));
        assertEquals(Bracket.EXHIBITION, Difficulty.EASY.deck(Bracket.EXHIBITION));
        assertEquals(Bracket.Skill.NOVICE, Difficulty.EASY.pilot(Bracket.Skill.NOVICE));
        assertEquals(Bracket.Skill.MASTER, Difficulty.BRUTAL.pilot(Bracket.Skill.MASTER));
    }

    @Test
    void bossesMagesAndAlignment() {
        // Colour codes are read without regard to case, so "u" counts as "U". For a boss of U and
        // R, {U} and {U, R} fit, while {R}, {U, G} and the empty set do not. Without further
        // fields the boss roams and is not posted, and its key drops everything up to the colon.
        BossDef b = BossDef.parse("urza:jeska", JsonParser.parseString("{\"name\":\"Jeska\",\"colors\":[\"u\",\"R\"]}").getAsJsonObject());
        assertTrue(b.fits(Set.of("U")) && b.fits(Set.of("U", "R")));
        assertFalse(b.fits(Set.of("R")) || b.fits(Set.of("U", "G")) || b.fits(Set.of()));
        assertTrue(b.roams() && !b.posted());
        assertTrue(b.is("jeska"));
        assertEquals("jeska", b.key());
        // Expected results: 8 for (4, 3, 1), 12 for (4, 6, 1), and 0 once the last argument is 0.
        assertEquals(8, MageRoad.wanted(4, 3, 1));
        assertEquals(12, MageRoad.wanted(4, 6, 1));
        assertEquals(0, MageRoad.wanted(4, 3, 0));
        // Sharing any colour (B here) gives KINDRED. W against R gives HOSTILE, and W against U
        // gives WARY.
        assertEquals(Alignment.KINDRED, Alignment.of(Set.of("W", "B"), Set.of("B", "R")));
        assertEquals(Alignment.HOSTILE, Alignment.of(Set.of("W"), Set.of("R")));
        assertEquals(Alignment.WARY, Alignment.of(Set.of("W"), Set.of("U")));
    }
}
