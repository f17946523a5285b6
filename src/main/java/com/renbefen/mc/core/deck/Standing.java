/*
 * Tracks how each tribe regards the player as a clamped score, and applies the effect of beating a
 * tribe. beat copies the current map, moves the beaten tribe down one and each of its rivals up
 * one, clamps every move to MIN..MAX through shift, and returns a fresh Standing with only the
 * moves that happened. Rivals are found in RIVALRIES in either position of a pair. The record
 * itself is never changed, and friendly and hostile compare the score from with against fixed
 * thresholds.
 */
package com.renbefen.mc.core.deck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How each Lorwyn tribe regards you, from [MIN] to [MAX]. A tribe missing from the map stands
 * at 0.
 *
 * Kept here, in the core language, as plain numbers and names.
 */
public record Standing(Map<String, Integer> values) {
    public static final Standing NONE = new Standing(Map.of());

    public static final int MIN = -10, MAX = 10;
    /** At or above this standing a tribe is friendly. */
    public static final int FRIENDLY = 3;
    /** At or below this standing a tribe is hostile. */
    public static final int HOSTILE = -3;

    /**
     * Map.copyOf makes the map unmodifiable and rejects null keys or values, so beat must work on
     * a HashMap copy.
     */
    public Standing { values = Map.copyOf(values); }

    public int with(String tribe) { return values.getOrDefault(tribe, 0); }

    /** Pairs of tribes that quarrel with each other. */
    public static final List<List<String>> RIVALRIES = List.of(
            List.of("Elf", "Goblin"),
            List.of("Kithkin", "Goblin"),
            List.of("Elemental", "Treefolk"),
            List.of("Faerie", "Giant"),
            List.of("Giant", "Merfolk"));

    /** The tribes that quarrel with [tribe]. */
    public static List<String> rivals(String tribe) {
        List<String> out = new ArrayList<>();
        for (List<String> pair : RIVALRIES) {
            // A tribe can sit in several pairs, so rivals("Giant") yields Faerie and Merfolk, in
            // list order.
            if (pair.get(0).equals(tribe)) out.add(pair.get(1));
            else if (pair.get(1).equals(tribe)) out.add(pair.get(0));
        }
        return out;
    }

    /** One tribe's standing changed, by how much, and where it now stands. */
    public record Change(String tribe, int by, int now) {}

    /** You beat [tribe]: it cools toward you, and its rivals warm. Only actual moves are reported. */
    public Result beat(String tribe) {
        Map<String, Integer> next = new HashMap<>(values);
        List<Change> changes = new ArrayList<>();
        shift(next, changes, tribe, -1);
        for (String rival : rivals(tribe)) shift(next, changes, rival, +1);
        return new Result(new Standing(next), changes);
    }

    public record Result(Standing standing, List<Change> changes) {}

    private static void shift(Map<String, Integer> next, List<Change> changes, String tribe, int by) {
        int was = next.getOrDefault(tribe, 0);
        int now = Math.max(MIN, Math.min(MAX, was + by));
        // At a bound nothing moves and nothing is reported: with Goblin at 10, beating Elf puts
        // Elf at -1 but leaves Goblin's +1 out of the changes.
        if (now == was) return;
        next.put(tribe, now);
        changes.add(new Change(tribe, now - was, now));
    }

    /** Has [tribe] taken a liking to you? */
    public boolean friendly(String tribe) { return with(tribe) >= FRIENDLY; }
    /** Has [tribe] turned against you? */
    public boolean hostile(String tribe) { return with(tribe) <= HOSTILE; }
}
