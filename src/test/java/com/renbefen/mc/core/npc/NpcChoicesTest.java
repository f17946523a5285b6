/*
 * Checks the mutable NpcFormatPolicy and the SkinMatch.pick colour matcher. The policy is edited
 * through enable, disable, only and reset. choose then draws a format from those enabled that also
 * pass a caller's test for having decks. SkinMatch.pick returns the skin whose colours best fit
 * the deck.
 */
package com.renbefen.mc.core.npc;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Random;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class NpcChoicesTest {

    @Test
    void theFormatPolicyIsEditedAndChoosesOnlyFormatsWithDecks() {
        NpcFormatPolicy p = new NpcFormatPolicy();
        // A new policy enables only commander, and reset brings that back.
        assertEquals(Set.of("commander"), p.enabled());
        p.enable("modern");
        p.disable("commander");
        assertEquals(Set.of("modern"), p.enabled());
        p.only(List.of("pauper", "legacy"));
        Random rng = new Random(2);
        // only replaces the enabled set, and choose draws only formats the predicate accepts; when
        // none pass it returns empty.
        for (int i = 0; i < 10; i++) assertEquals("legacy", p.choose(rng, f -> f.equals("legacy")).orElseThrow());
        assertTrue(p.choose(rng, f -> false).isEmpty());
        p.reset();
        assertEquals(Set.of("commander"), p.enabled());
    }

    @Test
    void skinsMatchTheDeckColorsBestFirst() {
        record Skin(String id, Set<String> colors) {}
        Skin red = new Skin("red", Set.of("R")), redGreen = new Skin("rg", Set.of("R", "G")),
                plain = new Skin("plain", Set.of()), blue = new Skin("blue", Set.of("U"));
        var all = List.of(red, redGreen, plain, blue);
        Random rng = new Random(4);
        // The exact R/G match beats mono-red. A white deck with no match falls back to the
        // colourless skin, and no fit with no colourless skin gives null.
        assertEquals(redGreen, SkinMatch.pick(all, Skin::colors, Set.of("R", "G"), rng));
        assertEquals(plain, SkinMatch.pick(all, Skin::colors, Set.of("W"), rng));
        assertNull(SkinMatch.pick(List.of(blue), Skin::colors, Set.of("W"), rng));
        // For an R/B deck the pick is always red or rg, never plain or blue.
        for (int i = 0; i < 10; i++) assertTrue(Set.of(red, redGreen).contains(SkinMatch.pick(all, Skin::colors, Set.of("R", "B"), rng)));
    }
}
