/*
 * Checks Progression.lock under each Mode. lock returns an empty Optional when a plane is open;
 * otherwise it returns a Lock holding a reason string, two counts and a list of the keys still
 * needed. It also checks campaign ordering and how a Spark grows with wins. rules() builds one
 * shared rule set, so the finale cases differ only by mode.
 */
package com.renbefen.mc.core.progress;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ProgressionTest {

    /**
     * The 2 is what ANY and CHOSEN ask for. "a" and "b" are the chosen planes, "a" to "d" are the
     * linear order, and each of five planes maps to one colour.
     */
    static Progression.Rules rules(Progression.Mode mode) {
        return new Progression.Rules(mode, 2, List.of("a", "b"), List.of("a", "b", "c", "d"),
                Map.of("a", "W", "b", "U", "c", "B", "d", "R", "e", "G"));
    }

    @Test
    void finaleLocksUnderEachMode() {
        String f = Progression.FINALE;
        assertTrue(Progression.lock(rules(Progression.Mode.FREE), f, Set.of()).isEmpty());
        // The finale itself is not counted: with "a" and the finale visited, ANY reports 1 of 2,
        // while "a" and "c" reach 2 and open it.
        assertEquals(new Progression.Lock("ANY", 1, 2, List.of()), Progression.lock(rules(Progression.Mode.ANY), f, Set.of("a", f)).orElseThrow());
        assertTrue(Progression.lock(rules(Progression.Mode.ANY), f, Set.of("a", "c")).isEmpty());
        // CHOSEN counts only the listed planes and names the missing "b". COLORS counts the
        // colours of the visited planes (W, U, B and R, so 4 of 5) and names the missing G.
        assertEquals(new Progression.Lock("CHOSEN", 1, 2, List.of("b")), Progression.lock(rules(Progression.Mode.CHOSEN), f, Set.of("a")).orElseThrow());
        assertEquals(new Progression.Lock("COLORS", 4, 5, List.of("G")),
                Progression.lock(rules(Progression.Mode.COLORS), f, Set.of("a", "b", "c", "d")).orElseThrow());
        // Under LINEAR the finale carries its own reason while the order is unfinished.
        assertEquals("LINEAR_FINALE", Progression.lock(rules(Progression.Mode.LINEAR), f, Set.of("a")).orElseThrow().why());
    }

    @Test
    void linearOrderLocksLaterPlanes() {
        var r = rules(Progression.Mode.LINEAR);
        // The first plane of the order and a plane outside it are open. "d" with only "b" visited
        // reports 1 of its 3 earlier planes and lists the missing "a" and "c". CLASSIC leaves "d"
        // open with nothing visited.
        assertTrue(Progression.lock(r, "a", Set.of()).isEmpty());
        assertTrue(Progression.lock(r, "elsewhere", Set.of()).isEmpty());
        assertEquals(new Progression.Lock("LINEAR", 1, 3, List.of("a", "c")), Progression.lock(r, "d", Set.of("b")).orElseThrow());
        assertTrue(Progression.lock(rules(Progression.Mode.CLASSIC), "d", Set.of()).isEmpty());
    }

    @Test
    void campaignOpensPlanesOneByOneWithSidePlanesFollowingTheirOpener() {
        Campaign c = Campaign.parse(JsonParser.parseString(
                "{\"order\":[\"x\",\"y\",\"z\"],\"finale\":\"end\",\"with\":{\"y\":[\"side\"]}}").getAsJsonObject());
        // The count and lists are left empty because the order comes from the Campaign.
        var r = new Progression.Rules(Progression.Mode.CAMPAIGN, 0, List.of(), List.of(), Map.of(), c);
        // A plane outside the campaign is open while it runs, and "x" opens first. "y" waits for
        // "x", and the side plane listed under "y" is locked with CAMPAIGN_SIDE until that same
        // "x" is visited.
        assertTrue(Progression.lock(r, "renbefen", Set.of()).isEmpty());
        assertTrue(Progression.lock(r, "x", Set.of()).isEmpty());
        assertEquals(new Progression.Lock("CAMPAIGN", 1, 3, List.of("x")), Progression.lock(r, "y", Set.of()).orElseThrow());
        assertTrue(Progression.lock(r, "y", Set.of("x")).isEmpty());
        assertEquals("CAMPAIGN_SIDE", Progression.lock(r, "side", Set.of()).orElseThrow().why());
        assertTrue(Progression.lock(r, "side", Set.of("x")).isEmpty());
        // With x and y done, the finale reports 2 of 3 and needs "z". Once all three are done, a
        // plane outside the campaign is locked with CAMPAIGN_END until "end" is played.
        assertEquals(new Progression.Lock("CAMPAIGN", 2, 3, List.of("z")), Progression.lock(r, "end", Set.of("x", "y")).orElseThrow());
        assertEquals(new Progression.Lock("CAMPAIGN_END", 0, 1, List.of("end")), Progression.lock(r, "far", Set.of("x", "y", "z")).orElseThrow());
        // current gives the first unvisited plane of the order, or the finale once the whole order
        // is visited.
        assertEquals("z", c.current(Set.of("x", "y")));
        assertEquals("end", c.current(Set.of("x", "y", "z")));
        // A negative fourth constructor argument is rejected.
        assertThrows(IllegalArgumentException.class, () -> new Campaign("h", List.of(), "f", -1, Map.of()));
    }

    @Test
    void sparkGrowsWithWinsAndIgnites() {
        // A win with R and G at 1 does not ignite the spark. A second win with G at 2 makes G
        // primary but gives no blessing yet. A third win ignites it, and G then becomes the
        // blessing.
        Spark s = Spark.NONE.win(Set.of(Spark.Color.R, Spark.Color.G), 1);
        assertFalse(s.ignited());
        s = s.win(Set.of(Spark.Color.G), 2);
        assertEquals(Optional.of(Spark.Color.G), s.primary());
        assertTrue(s.blessing().isEmpty());
        s = s.win(Set.of(), 1);
        assertTrue(s.ignited());
        assertEquals(Optional.of(Spark.Color.G), s.blessing());
        // A single win at STRONG_BRACKET ignites the spark at once. With equal attunement, the
        // later colour (W after G) becomes primary.
        assertTrue(Spark.NONE.win(Set.of(), Spark.STRONG_BRACKET).ignited());
        assertEquals(Optional.of(Spark.Color.W), Spark.NONE.attune(Spark.Color.G, 2).attune(Spark.Color.W, 2).primary());
        // Lifesteal is expected to give 0 for 0, 1 for 5 and 3 for 50.
        assertEquals(1f, Spark.lifesteal(5));
        assertEquals(3f, Spark.lifesteal(50));
        assertEquals(0f, Spark.lifesteal(0));
    }
}
