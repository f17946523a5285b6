/*
 * Checks pure rule classes without a running world. It covers the atlas log of cards, mobs and
 * lands; the daily land-find timer; free-import limits; forge rules parsed from JSON; and
 * scriptorium influences built from nearby block counts and a colour.
 */
package com.renbefen.mc.core.atlas;

import com.google.gson.JsonParser;
import com.renbefen.mc.core.cards.Influences;
import com.renbefen.mc.core.deck.FreeImports;
import com.renbefen.mc.core.forge.ForgeRules;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The atlas, land finds, free imports, forging and scriptorium influences. */
class CollectionRulesTest {

    @Test
    void theAtlasCreditsCardsMobsAndLandsOnce() {
        // Bolt is added twice and a blank name once, yet `held` gives only Bolt: repeats collapse
        // and blank names are dropped. Mobs are counted, so zombie reaches 2.
        AtlasLog log = AtlasLog.EMPTY.withCard("neo", "Bolt").withCard("neo", "Bolt").withCard("neo", " ")
                .withMob("minecraft:zombie").withMob("minecraft:zombie").withLand("Forest");
        assertEquals(Set.of("Bolt"), log.held("neo"));
        assertEquals(2, log.mobs().get("minecraft:zombie"));
        // Adding a land already logged returns the same log instance.
        assertSame(log, log.withLand("Forest"));
        assertTrue(AtlasLog.complete(Set.of("a", "b"), Set.of("a")));
        // With an empty second set, complete gives false.
        assertFalse(AtlasLog.complete(Set.of("a"), Set.of()));
        assertFalse(AtlasLog.planeComplete(Set.of(), Set.of("x")));
        // The run 1 to 3 collapses into "1-3"; 5 and the non-numeric "12a" stay as they are, and
        // the blank number shows as "?".
        assertEquals("1-3, 5, 12a, ?", AtlasLog.ranges(List.of("1", "2", "3", "5", "12a", "")));
    }

    @Test
    void aLandIsFoundOnceADay() {
        // A Forest found at time 50 000 is not ready 10 000 later, but is ready 24 000 later, at
        // 74 000.
        Map<String, Long> found = LandFinds.found(Map.of(), "Forest", 50_000);
        assertFalse(LandFinds.ready(found, "Forest", 60_000));
        assertTrue(LandFinds.ready(found, "Forest", 74_000));
        // A time 24 001 before the find also counts as ready.
        assertTrue(LandFinds.ready(found, "Forest", 25_999));
        // Land kinds are timed separately, so the Island is ready.
        assertTrue(LandFinds.ready(found, "Island", 60_000));
        // `allowed(used, limit)`: 2 of 3 passes, 3 of 3 fails, and a limit of -1 allows any count.
        assertTrue(FreeImports.allowed(2, 3) && !FreeImports.allowed(3, 3) && FreeImports.allowed(99, -1));
        // Using 5 of 3 gives 0 remaining, never a negative number; an unlimited -1 stays -1.
        assertEquals(0, FreeImports.remaining(5, 3));
        assertEquals(-1, FreeImports.remaining(5, -1));
    }

    @Test
    void forgingRulesMapCardsItemsAndPools() {
        ForgeRules r = ForgeRules.parse(JsonParser.parseString("""
                {"gear":[{"card":"Sword of Fire","item":"minecraft:iron_sword","materials":{"minecraft:iron_ingot":3}}],
                 "scrap":{"fine":["diamond"]},"lands":{"by_land":{"Mountain":["minecraft:stone"]}}}""").getAsJsonObject());
        assertEquals("minecraft:iron_sword", r.gearFor("Sword of Fire").orElseThrow().item());
        assertEquals("Sword of Fire", r.gearOf("minecraft:iron_sword").orElseThrow().card());
        assertEquals("Mountain", r.landFor("minecraft:stone").orElseThrow());
        // An item matching the fine scrap entry diamond falls in the forge pool, while the gear
        // item iron_sword falls in scrap.
        assertEquals("forge", r.poolFor("minecraft:diamond_sword"));
        assertEquals("scrap", r.poolFor("minecraft:iron_sword"));
        // A gear entry with only a card, and no item or materials, makes parsing throw.
        assertThrows(NullPointerException.class, () -> ForgeRules.parse(JsonParser.parseString("{\"gear\":[{\"card\":\"x\"}]}").getAsJsonObject()));
    }

    @Test
    void influencesMultiplyMatchingCardsAndCapTheirCount() {
        Influences inf = Influences.parse(JsonParser.parseString("""
                {"influences":[{"blocks":["minecraft:bookshelf"],"tag":"instant_sorcery","influence":0.4},
                               {"blocks":["minecraft:anvil"],"tag":"artifact","influence":0.5,"colors":["r"]}]}""").getAsJsonObject());
        // The first count is 5 and the colour is U. Only the bookshelf influence applies, since
        // the anvil one needs colour r, and its factor is expected to be 1.8.
        var active = inf.active(new int[]{5, 1}, "U");
        assertEquals(1, active.size());
        assertEquals(1.8, active.getFirst().factor(), 1e-9);
        // With colour R both influences apply, so the lowercase r in the file matches R.
        assertEquals(2, inf.active(new int[]{1, 1}, "R").size());
        assertEquals(1.8, Influences.factor(active, Influences.typeTags("Instant")), 1e-9);
        // An elf creature carries no instant_sorcery tag, so the factor stays at 1.0.
        assertEquals(1.0, Influences.factor(active, Influences.typeTags("Creature — Elf")), 1e-9);
        // Card types before the dash become lowercase tags, and subtypes such as Golem are left
        // out.
        assertEquals(Set.of("artifact", "creature"), Influences.typeTags("Artifact Creature — Golem"));
    }
}
