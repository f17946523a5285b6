/*
 * Turns a boss's JSON object into an immutable record and answers questions about it: whether a
 * deck's colors fit the boss, whether the boss is posted, and whether an id names it. Optional
 * fields get their defaults in parse. Only colors and name are read without a presence check, so
 * both must be present.
 */
package com.renbefen.mc.core.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A boss, parsed from JSON: its colors (the first listed is its primary), formats, rewards, plane and
 * commanders. {@code sphere}, {@code structures} and {@code rush} post the boss somewhere; a boss
 * without a posting roams unless {@code roams} says otherwise.
 */
public record BossDef(String id, String name, String skin, Set<String> colors, String primary,
        List<String> formats, int boosters, int netherStars, String taunt, String plane,
        List<String> commanders, int minBracket, String sphere, List<String> structures,
        List<String> rush, boolean roams) {
    /** Plane ids. */
    public static final String ZENDIKAR = "zendikar";
    public static final String RENBEFEN = "renbefen";

    public static BossDef parse(String id, JsonObject o) {
        var colorList = new ArrayList<String>();
        // Colors are uppercased so that "w" and "W" count as one color. The list keeps duplicates
        // and order, so the primary is always the first color written.
        o.getAsJsonArray("colors").forEach(e -> colorList.add(e.getAsString().toUpperCase(Locale.ROOT)));
        // The set drops repeated colors but keeps their order; only the unordered copy of it is
        // stored.
        var colors = new LinkedHashSet<>(colorList);
        String sphere = o.has("sphere") ? o.get("sphere").getAsString() : "";
        var structures = strings(o.getAsJsonArray("structures"));
        var rush = strings(o.getAsJsonArray("rush"));
        // An explicit "roams" always wins. Otherwise a boss roams exactly when it has no sphere,
        // structures or rush, which is the same test as posted().
        boolean roams = o.has("roams")
                ? o.get("roams").getAsBoolean()
                : sphere.isEmpty() && structures.isEmpty() && rush.isEmpty();
        // Defaults: no skin, 5 boosters, 2 nether stars, no taunt, plane RENBEFEN and minimum
        // bracket 4. The plane is lowercased so that it compares equal to ZENDIKAR and RENBEFEN.
        return new BossDef(id, o.get("name").getAsString(), o.has("skin") ? o.get("skin").getAsString() : "",
                Set.copyOf(colors), colorList.isEmpty() ? "" : colorList.getFirst(), strings(o.getAsJsonArray("formats")),
                o.has("boosters") ? o.get("boosters").getAsInt() : 5,
                o.has("nether_stars") ? o.get("nether_stars").getAsInt() : 2,
                o.has("taunt") ? o.get("taunt").getAsString() : "",
                o.has("plane") ? o.get("plane").getAsString().toLowerCase(Locale.ROOT) : RENBEFEN,
                strings(o.getAsJsonArray("commanders")),
                o.has("min_bracket") ? o.get("min_bracket").getAsInt() : 4, sphere, structures, rush, roams);
    }

    /**
     * A missing array gives an empty, unmodifiable list, so callers never see null lists.
     */
    private static List<String> strings(JsonArray a) {
        var out = new ArrayList<String>();
        if (a != null) {
            a.forEach(e -> out.add(e.getAsString()));
        }
        return List.copyOf(out);
    }

    /** Whether a deck of these colors fits: within the boss's colors and including its primary. */
    public boolean fits(Set<String> deckColors) {
        // With colors {U, R} and primary U, a deck of {U} or {U, R} fits, {R} lacks the primary
        // and {U, G} strays outside the boss's colors. An empty deck never fits.
        return !deckColors.isEmpty() && colors.containsAll(deckColors)
                && (primary.isEmpty() || deckColors.contains(primary));
    }

    /** Whether the boss is posted to a sphere, structures or a rush. */
    public boolean posted() {
        return !sphere.isEmpty() || !structures.isEmpty() || !rush.isEmpty();
    }

    /** Ids may carry a pack prefix: "jeska_urza" matches "urza:jeska_urza" either way round. */
    public boolean is(String other) {
        // The colon is added on each side, so "urza:jeska_urza" and "jeska_urza" match in either
        // order. "xjeska_urza" does not match.
        return id.equals(other) || id.endsWith(":" + other) || other.endsWith(":" + id);
    }

    /** The bare id, without its pack prefix. */
    public String key() {
        // Only the first colon is cut: "a:b:c" gives "b:c".
        return id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
    }
}
