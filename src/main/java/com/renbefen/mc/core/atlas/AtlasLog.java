/*
 * Keeps an immutable record of cards collected per set, kill counts per mob type and lands
 * recorded. Every with-method returns a new log built through the compact constructor, which
 * copies all maps and sets into unmodifiable ones, so a collection the caller still holds cannot
 * change a log later. Static helpers check whether a card list or a plane's bosses are complete,
 * and ranges turns card numbers into short text for display.
 */
package com.renbefen.mc.core.atlas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client's local card-atlas log.
 *
 * <p>{@code sets} maps a set code to the card names held in it; {@code mobs}
 * maps a mob type/family to its kill count; {@code lands} holds the names of the lands
 * recorded so far.
 */
public record AtlasLog(Map<String, Set<String>> sets,
                       Map<String, Integer> mobs,
                       Set<String> lands) {

    public static final AtlasLog EMPTY = new AtlasLog(Map.of(), Map.of(), Set.of());

    /**
     * Each inner set is copied before the outer map, so nested sets become unmodifiable too.
     * Set.copyOf and Map.copyOf reject nulls, so a null set code, card name, mob type or land name
     * makes construction throw NullPointerException.
     */
    public AtlasLog {
        Map<String, Set<String>> copy = new HashMap<>();
        sets.forEach((code, names) -> copy.put(code, Set.copyOf(names)));
        sets = Map.copyOf(copy);
        mobs = Map.copyOf(mobs);
        lands = Set.copyOf(lands);
    }

    /**
     * This log with one more {@code set}/{@code name} credited. Blank or missing values and
     * cards already held return this log unchanged.
     */
    public AtlasLog withCard(String set, String name) {
        if (set == null || set.isBlank() || name == null || name.isBlank()) {
            return this;
        }
        // An unknown set code falls back to an empty set, so the first card of a new set goes
        // through the same copy path as any later card.
        Set<String> have = sets.getOrDefault(set, Set.of());
        if (have.contains(name)) {
            return this;
        }
        // The stored collections are unmodifiable, so this builds mutable copies of the outer map
        // and the one changed inner set. The constructor then freezes both again.
        Map<String, Set<String>> next = new HashMap<>(sets);
        Set<String> names = new HashSet<>(have);
        names.add(name);
        next.put(set, names);
        return new AtlasLog(next, mobs, lands);
    }

    /** This log with one more kill of {@code type} credited. */
    public AtlasLog withMob(String type) {
        Map<String, Integer> next = new HashMap<>(mobs);
        // merge starts an absent type at 1 and otherwise adds 1, so a count of 4 becomes 5. A null
        // type is accepted by the HashMap here but throws in the constructor.
        next.merge(type, 1, Integer::sum);
        return new AtlasLog(sets, next, lands);
    }

    /** This log with {@code name} added to {@link #lands}. */
    public AtlasLog withLand(String name) {
        if (lands.contains(name)) {
            return this;
        }
        Set<String> next = new HashSet<>(lands);
        next.add(name);
        return new AtlasLog(sets, mobs, next);
    }

    /** The card names held for {@code set}, or an empty set. */
    public Set<String> held(String set) {
        return sets.getOrDefault(set, Set.of());
    }

    /**
     * Every card of {@code list} held. {@code false} for an empty list.
     */
    public static boolean complete(Set<String> held, Set<String> list) {
        // The empty-list guard is needed because containsAll of an empty collection is true, which
        // would mark an empty checklist complete.
        return !list.isEmpty() && held.containsAll(list);
    }

    /**
     * Every plane boss slain. {@code false} when there are no plane bosses.
     */
    public static boolean planeComplete(Set<String> planeBosses, Set<String> beaten) {
        return !planeBosses.isEmpty() && beaten.containsAll(planeBosses);
    }

    /** Compress card numbers to ranges: {@code [1,2,3,5]} to {@code "1-3, 5"} */
    public static String ranges(List<String> numbers) {
        // Runs are built in the given order and not sorted, so a run grows only while each value
        // is exactly one more than the previous. For example, [3,4,5,1] gives "3-5, 1".
        StringBuilder b = new StringBuilder();
        int start = -1, prev = -1;
        List<String> odd = new ArrayList<>();
        for (String n : numbers) {
            int v;
            // Entries that are not plain integers, such as "12a", are set aside and appended after
            // all numeric runs, in their original order.
            try { v = Integer.parseInt(n); } catch (NumberFormatException e) { odd.add(n); continue; }
            if (start < 0 || v != prev + 1) {
                // A break in the sequence first closes the previous run, unless this is the first
                // number.
                if (start >= 0) append(b, start, prev);
                start = v;
            }
            prev = v;
        }
        if (start >= 0) append(b, start, prev);
        // An empty entry prints as "?". The separator is left off only while nothing has been
        // written yet.
        for (String n : odd) b.append(b.isEmpty() ? "" : ", ").append(n.isEmpty() ? "?" : n);
        return b.toString();
    }

    private static void append(StringBuilder b, int from, int to) {
        if (!b.isEmpty()) b.append(", ");
        b.append(from);
        // A run of two prints as a pair, so 4 and 5 give "4, 5". A run of three or more uses a
        // dash, so 1 to 3 gives "1-3". A single value prints alone.
        if (to > from) b.append(to == from + 1 ? ", " : "-").append(to);
    }
}
