/*
 * Parses a set's influences from JSON and turns held counts into multipliers for cards. active
 * pairs the counts array with the influences by index. It skips zero counts and influences that do
 * not work on the given colour, and computes a factor for each of the rest. factor then multiplies
 * together the factors of every active influence whose tag a card carries. typeTags derives such
 * tags from a card's type line.
 */
package com.renbefen.mc.core.cards;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A set's influences. An influence has a tag, a label and the {@code influence} number that
 * scales it; each extra count beyond the first adds {@code more} of the base power, up to
 * {@code most} counts.
 */
public record Influences(int reach, double more, int most, List<Influences.Influence> influences) {

    /**
     * The copy keeps the list unmodifiable, and List.copyOf also rejects null elements.
     */
    public Influences { influences = List.copyOf(influences); }

    /** One influence: the tag it grants and which colours it applies to. */
    public record Influence(List<String> blocks, String tag, String label, double influence,
                            Set<String> colors) {

        public Influence {
            blocks = List.copyOf(blocks);
            colors = Set.copyOf(colors);
        }

        /** Open to every colour when {@code colors} is empty, else only to those named. */
        public boolean worksOn(String color) {
            // parse uppercases colours, so a caller must pass a colour in uppercase for it to
            // match a named one.
            return colors.isEmpty() || colors.contains(color);
        }
    }

    /** A set with no influences: nothing grants, nothing scales. */
    public static final Influences NONE = new Influences(2, 0.5, 3, List.of());

    /** Parses an influences object; {@code reach}, {@code more} and {@code most} default to 2, 0.5 and 3. */
    public static Influences parse(JsonObject o) {
        List<Influence> list = new ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("influences")) {
            JsonObject i = el.getAsJsonObject();
            List<String> blocks = new ArrayList<>();
            // blocks, tag and influence are required and throw when missing. label falls back to
            // the tag, and a missing colors array leaves the set empty, which works on every
            // colour.
            i.getAsJsonArray("blocks").forEach(b -> blocks.add(b.getAsString()));
            Set<String> colors = new LinkedHashSet<>();
            if (i.has("colors")) {
                i.getAsJsonArray("colors").forEach(c -> colors.add(c.getAsString().toUpperCase(Locale.ROOT)));
            }
            list.add(new Influence(blocks, i.get("tag").getAsString(),
                i.has("label") ? i.get("label").getAsString() : i.get("tag").getAsString(),
                i.get("influence").getAsDouble(), colors));
        }
        return new Influences(
            o.has("reach") ? o.get("reach").getAsInt() : 2,
            o.has("more") ? o.get("more").getAsDouble() : 0.5,
            o.has("most") ? o.get("most").getAsInt() : 3, list);
    }

    /** An influence you hold, and the multiplier it gives a card that carries it. */
    public record Active(Influence influence, int count, double factor) {}

    /**
     * The influences that {@code counts} (one count per influence, in list order) give a deck
     * of {@code color}. A zero count gives nothing, one gives the base power, more scales up
     * to {@code most}.
     */
    public List<Active> active(int[] counts, String color) {
        List<Active> out = new ArrayList<>();
        for (int i = 0; i < influences.size(); i++) {
            Influence inf = influences.get(i);
            // If counts is shorter than the list, later influences count as zero. Extra counts are
            // ignored.
            int n = i < counts.length ? counts[i] : 0;
            if (n <= 0 || !inf.worksOn(color)) continue;
            // With influence 0.4, more 0.5 and most 3: n=1 gives 1.4, n=2 gives 1+0.4*1.5 = 1.6,
            // and n=5 is capped at 3, giving 1+0.4*2 = 1.8.
            out.add(new Active(inf, n, 1.0 + inf.influence() * (1 + more * (Math.min(n, most) - 1))));
        }
        return out;
    }

    /** The combined multiplier for a card whose influence tags are {@code cardTags}. */
    public static double factor(List<Active> active, Set<String> cardTags) {
        double f = 1.0;
        // Factors multiply, so two matching influences of 1.4 and 1.6 give 2.24. A card with no
        // matching tag stays at 1.0.
        for (Active a : active) if (cardTags.contains(a.influence().tag())) f *= a.factor();
        return f;
    }

    /** The influence tags implied by the part of a card's type line before the em dash. */
    public static Set<String> typeTags(String typeLine) {
        Set<String> out = new LinkedHashSet<>();
        if (typeLine == null) return out;
        // Splitting on the em dash keeps subtypes after it from adding tags. A line without a dash
        // is used whole, and matching is by case-sensitive substring.
        String front = typeLine.split("—")[0];
        if (front.contains("Artifact")) out.add("artifact");
        if (front.contains("Enchantment")) out.add("enchantment");
        if (front.contains("Creature")) out.add("creature");
        // Instants and sorceries share one tag, so a line containing both words still adds it only
        // once.
        if (front.contains("Instant") || front.contains("Sorcery")) out.add("instant_sorcery");
        if (front.contains("Legendary")) out.add("legendary");
        return out;
    }
}
