/*
 * Checks `CardPool`, which is parsed from a JSON object with a cards array and draws cards
 * weighted by rarity or by a per-card factor.
 */
package com.renbefen.mc.core.cards;

import com.google.gson.JsonParser;
import com.renbefen.mc.core.deck.CardInfo;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class CardPoolTest {

    /**
     * Wraps the given card objects in a cards array and parses them under the pool name "p".
     */
    static CardPool pool(String cards) {
        return CardPool.parse("p", JsonParser.parseString("{\"cards\":[" + cards + "]}").getAsJsonObject());
    }

    @Test
    void parsesCardsAndDrawsCommonsMostOften() {
        // C has no rarity field and so defaults to common; M is mythic.
        CardPool p = pool("{\"name\":\"C\",\"set\":\"a\",\"cn\":\"1\",\"legal\":[\"modern\"]},"
                + "{\"name\":\"M\",\"set\":\"a\",\"cn\":\"2\",\"rarity\":\"mythic\",\"ci\":[\"U\"]}");
        assertEquals("p", p.name());
        CardInfo c = p.cards().getFirst();
        assertEquals("common", c.rarity());
        assertEquals("legal", c.legality("modern"));
        Random rng = new Random(3);
        int commons = 0;
        // About 5500 commons in 5800 draws, with 120 allowed either way: roughly 55 commons for
        // every 3 mythics.
        for (int i = 0; i < 5800; i++) if (p.pick(rng).orElseThrow().name().equals("C")) commons++;
        assertEquals(5500, commons, 120);
    }

    @Test
    void weightedPickSplitsARaritysWeightAndSkipsZeroFactors() {
        CardPool p = pool("{\"name\":\"A\",\"set\":\"a\",\"cn\":\"1\"},{\"name\":\"B\",\"set\":\"a\",\"cn\":\"2\"}");
        Random rng = new Random(5);
        // A negative factor for A takes it out of the draw, so B is picked every time.
        for (int i = 0; i < 50; i++) assertEquals("B", p.pickWeighted(rng, c -> c.name().equals("A") ? -1 : 1).orElseThrow().name());
        // When every factor is zero or NaN nothing can be picked, and the result is empty, as it
        // is for a pool with no cards.
        assertTrue(p.pickWeighted(rng, c -> 0).isEmpty());
        assertTrue(p.pickWeighted(rng, c -> Double.NaN).isEmpty());
        assertTrue(pool("").pick(rng).isEmpty());
    }

    @Test
    void unknownRaritiesWeighAsRareAndMissingFieldsFail() {
        // An unknown rarity weighs as rare, and rarity names match regardless of case.
        assertEquals(CardPool.Rarity.RARE, CardPool.Rarity.of("special"));
        assertEquals(CardPool.Rarity.COMMON, CardPool.Rarity.of("Common"));
        // A card without cn fails to parse.
        assertThrows(NullPointerException.class, () -> pool("{\"name\":\"A\",\"set\":\"a\"}"));
    }
}
