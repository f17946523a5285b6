/*
 * Converts a player's deck list into an engine deck and checks which names were kept, renamed or
 * reported. It then checks the problem reports for card scripts, both by file and by card name.
 */
package com.renbefen.mc.engine.forge;

import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.DeckList;
import forge.deck.DeckSection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Player decks turned into Forge decks, and the scripts Forge can or can't build, on the test card data. */
@ExtendWith(ForgeRes.Booted.class)
class ForgeDecksTest {

    static DeckList.Entry card(String name, int qty) {
        // Every entry uses set "tst" and number "1"; only the name and count vary.
        return new DeckList.Entry(new CardInfo(name, "tst", "1", "", Set.of(), Map.of(), 0, "common"), qty);
    }

    @Test
    void aDeckConvertsUnderForgeNamesAndListsWhatForgeDoesNotKnowOrCannotBuild() {
        DeckList list = new DeckList(List.of(card("Goblin Piker", 1)),
                List.of(card("Mountain", 3), card("Fire // Ice", 2), card("Unheard Of", 1), card("Broken Card", 1)),
                List.of(card("Unheard Of", 1), card("Mountain", 2)));
        ForgeDecks.Converted c = ForgeDecks.convert("Ann", list);
        assertEquals(Map.of("Goblin Piker", 1), c.deck().getOrCreate(DeckSection.Commander).toMap());
        // "Fire // Ice" is kept under its front name "Fire", and the unknown and unbuildable cards
        // are left out of the main deck.
        assertEquals(Map.of("Mountain", 3, "Fire", 2), c.deck().getOrCreate(DeckSection.Main).toMap());
        assertEquals(Map.of("Mountain", 2), c.deck().getOrCreate(DeckSection.Sideboard).toMap());
        // "Unheard Of" is reported once for the main deck and once for the sideboard.
        assertEquals(List.of("Unheard Of", "Unheard Of"), c.unknown());
        // The test data gives "Broken Card" a script without a Types line, so the engine can't
        // build it.
        assertEquals(List.of("Broken Card"), c.unbuildable());
    }

    @Test
    void aScriptIsBuildableOrSaysWhyNot() {
        assertEquals(Optional.empty(), ForgeScripts.problem("goblin_piker.txt", List.of("Name:Goblin Piker", "Types:Creature Goblin")));
        assertEquals(Optional.of("not a card script"), ForgeScripts.problem("notes.txt", List.of("just words")));
        // For a script missing its Types line, the reason names Types.
        assertTrue(ForgeScripts.problem("broken.txt", List.of("Name:Broken")).orElseThrow().contains("Types"));
        // Given only a name, problem looks the card up and reports one it doesn't have.
        assertEquals(Optional.of("no such card"), ForgeScripts.problem("Unheard Of"));
        assertEquals(Optional.empty(), ForgeScripts.problem("Mountain"));
    }
}
