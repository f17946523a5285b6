/*
 * Checks `BoosterPool`, which draws booster sets by weight, here NEO with weight 3 and mid with
 * weight 1. It also covers the filtered draw, lookup by code and the kinds of booster.
 */
package com.renbefen.mc.core.booster;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class BoosterPoolTest {

    final BoosterPool pool = new BoosterPool(List.of(
            new BoosterPool.BoosterSet("NEO", "Kamigawa", 3),
            new BoosterPool.BoosterSet("mid", "Midnight Hunt", 1)));

    @Test
    void drawsFollowTheWeights() {
        Random rng = new Random(7);
        int neo = 0;
        // NEO is matched as "neo", so codes are lowercased. In 4000 draws, a 3 in 4 share is about
        // 3000, with 150 allowed either way.
        for (int i = 0; i < 4000; i++) if (pool.pick(rng).code().equals("neo")) neo++;
        assertEquals(3000, neo, 150);
        // The chance is 3 / (3 + 1) = 0.75; `uniform` gives both sets the same weight, so each has
        // 0.5.
        assertEquals(0.75, pool.chance(pool.sets().getFirst()), 1e-9);
        BoosterPool even = pool.uniform();
        assertEquals(0.5, even.chance(even.sets().getFirst()), 1e-9);
    }

    @Test
    void filteredPickFallsBackToTheWholePoolAndLookupIgnoresCase() {
        Random rng = new Random(1);
        for (int i = 0; i < 20; i++) assertEquals("mid", pool.pick(rng, s -> s.code().equals("mid")).code());
        // A filter that matches nothing still yields a set drawn from the whole pool.
        assertNotNull(pool.pick(rng, s -> false));
        assertEquals("Kamigawa", pool.find("Neo").orElseThrow().name());
        assertTrue(pool.find("zzz").isEmpty());
    }

    @Test
    void rejectsAnEmptyPoolAndWeightsThatAreNotPositive() {
        assertThrows(IllegalArgumentException.class, () -> new BoosterPool(List.of()));
        // An empty id maps to DRAFT.
        assertEquals(BoosterKind.DRAFT, BoosterKind.of(""));
        assertEquals(BoosterKind.COLLECTOR, BoosterKind.of(BoosterKind.COLLECTOR.id()));
        // Zero and NaN weights are both rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new BoosterPool.BoosterSet("a", "A", 0));
        assertThrows(IllegalArgumentException.class, () -> new BoosterPool.BoosterSet("a", "A", Double.NaN));
    }
}
