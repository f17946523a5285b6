/*
 * Almanac.entries builds GuideBook entries from almanac JSON. It makes a page for each plane, then
 * one for each boss in input order, and it adds a replay vault page. Almanac.title turns
 * snake_case ids into title text.
 */
package com.renbefen.mc.core.guide;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AlmanacTest {

    @Test
    void buildsPlaneAndBossPagesFromTheAlmanac() {
        // Sorin is the plane's master and is beaten, Olivia carries where and place fields, and
        // Stray names a plane that is not listed.
        var entries = Almanac.entries(JsonParser.parseString("""
                {"planes":[{"id":"innistrad","name":"Innistrad","colors":"WB","sets":["mid"],"master":"sorin","state":"open","complete":false}],
                 "bosses":[{"id":"sorin","name":"Sorin","plane":"innistrad","colors":["B","W"],"boosters":1,"beaten":true},
                           {"id":"olivia","name":"Olivia","plane":"innistrad","colors":["R"],"where":"structure","place":"a castle"},
                           {"id":"stray","name":"Stray","plane":"ice_age","colors":[]}]}
                """).getAsJsonObject());
        assertEquals(List.of("plane:innistrad", "boss:sorin", "boss:olivia", "boss:stray"),
                entries.stream().map(GuideBook.Entry::id).toList());
        GuideBook.Entry plane = entries.getFirst();
        // A plane's icon is "renbefen:planar_map_" followed by its id.
        assertEquals("renbefen:planar_map_innistrad", plane.icon());
        // "WB" is spelled out as colour words and set codes are upper-cased. The master is linked,
        // the other bosses of the plane are listed, and "1 of 2" counts Sorin and Olivia.
        assertEquals(List.of("= Colours: White and black", "= Sets: MID", "= Master: [[boss:sorin]]",
                "= Bosses: [[boss:olivia]]", "= You: open to you", "= [[atlas|Atlas]]: 1 of 2 planeswalkers beaten",
                "> Beat every planeswalker met here to unlock this plane's artwork and lore."), plane.lines());
        GuideBook.Entry sorin = entries.get(1);
        // Sorin's first colour, B, picks black mana dust, and Stray has no colours so it gets
        // colorless dust.
        assertEquals("renbefen:black_mana_dust", sorin.icon());
        // A boss with no stars field reports 0 nether stars next to its one booster.
        assertTrue(sorin.lines().contains("= Spoils: 1 booster, 0 nether stars and one of its signature cards, the first time"));
        assertTrue(sorin.lines().contains("= You: beaten"));
        assertTrue(entries.get(2).lines().contains("= Found: a castle"));
        GuideBook.Entry stray = entries.get(3);
        // An unlisted plane id such as ice_age is shown title-cased as "Ice Age", and the entry
        // points back to the bosses page.
        assertEquals("= Plane: Ice Age", stray.lines().getFirst());
        assertEquals("renbefen:colorless_mana_dust", stray.icon());
        assertEquals(List.of("bosses"), stray.see());
    }

    @Test
    void replayVaultListsKeptDuels() {
        var entries = Almanac.entries(JsonParser.parseString(
                "{\"replays\":[{\"id\":\"r1\",\"title\":\"Me vs Mage\",\"result\":\"Won\",\"turns\":1,\"starred\":true}]}").getAsJsonObject());
        GuideBook.Entry vault = entries.getLast();
        assertEquals(Almanac.VAULT, vault.id());
        // A starred replay gets ★ before its title, and one turn is written in the singular.
        assertTrue(vault.lines().contains("- [[replay:r1|\u2605 Me vs Mage]]: Won, 1 turn"));
        var empty = Almanac.entries(JsonParser.parseString("{\"replays\":[]}").getAsJsonObject());
        // An empty replay list still produces the vault page, with placeholder text.
        assertTrue(empty.getLast().lines().contains("No duels kept yet: every duel you sit in comes here when it ends."));
        // Underscores become spaces and words are capitalised, but "of" and "the" stay lower-case.
        assertEquals("Lord of the Pit", Almanac.title("lord_of_the_pit"));
    }
}
