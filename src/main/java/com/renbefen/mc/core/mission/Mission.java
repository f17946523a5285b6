/*
 * Builds unmodifiable mission records from a plane's JSON. parsePlane sends each missions element,
 * then an optional capstone, through parse, which assembles the Objective, Reward and place list.
 * The Objective constructor lowercases and checks the type against TYPES and clamps the count, so
 * a file with an unknown type fails at parse time with IllegalArgumentException. key joins the
 * plane and id into one address.
 */
package com.renbefen.mc.core.mission;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A mission as <em>data</em>: the plane it belongs to, its id and title, the
 * text a reader sees, the objective the game watches, the reward, whether it
 * is the plane's capstone, and the places it points to.
 *
 * <p>A plane file holds a {@code missions} array plus an optional
 * {@code capstone} object, each mission an object.
 */
public record Mission(String plane, String id, String title, String text,
        Objective objective, Reward reward, boolean capstone, List<String> places) {

    /** The objective types the engine knows; any other type is rejected. */
    public static final List<String> TYPES = List.of("kill", "mine", "breed", "tame", "craft", "trade",
            "reach_y", "boss", "eat", "place", "block", "use", "collect",
            "brew", "loot", "sacrifice", "bonemeal", "duel", "stay",
            "underwater", "lava", "unharmed", "wear", "diet",
            "glide", "sprint", "strike", "brink", "explore", "fetch");

    /** The thing being done and how often — at least once. The {@code where} map carries
     *  named qualifiers the count alone cannot express. */
    public record Objective(String type, List<String> targets, int count, Map<String, String> where) {
        public Objective {
            // The type is lowercased before the check, so "Kill" is accepted and stored as "kill".
            type = type.toLowerCase(Locale.ROOT);
            if (!Mission.TYPES.contains(type)) throw new IllegalArgumentException("unknown objective type " + type);
            targets = List.copyOf(targets);
            // A zero or negative count becomes 1.
            count = Math.max(1, count);
            where = Map.copyOf(where);
        }

        public Objective(String type, List<String> targets, int count) {
            this(type, targets, count, Map.of());
        }

        /** The {@code where} value for {@code key}, or {@code fallback} when it is absent. */
        public String where(String key, String fallback) {
            // Keys are matched case-sensitively, exactly as written in the JSON.
            return where.getOrDefault(key, fallback);
        }

        /** Whether the {@code where} value for {@code key} is {@code true}, ignoring case. */
        public boolean flag(String key) {
            // An absent key gives null, which equalsIgnoreCase treats as not equal, so the result
            // is false.
            return "true".equalsIgnoreCase(where.get(key));
        }
    }

    /** What the mission pays: cards, pools, and a number of boosters. */
    public record Reward(List<String> cards, List<String> pools, int boosters) {
        /**
         * Used by parse when a mission has no reward object: no cards, no pools and zero boosters.
         */
        public static final Reward NONE = new Reward(List.of(), List.of(), 0);

        /** The least number of boosters a reward pays. */
        public static final int MIN_BOOSTERS = 1;

        /**
         * boosters is stored as given, without clamping; only paidBoosters applies the minimum.
         */
        public Reward {
            cards = List.copyOf(cards);
            pools = List.copyOf(pools);
        }

        /** The booster count paid, never below {@value #MIN_BOOSTERS}. */
        public int paidBoosters() {
            // 0 or a negative count pays 1, and 3 pays 3.
            return Math.max(MIN_BOOSTERS, boosters);
        }
    }

    public Mission {
        places = List.copyOf(places);
    }

    /** A mission without places. */
    public Mission(String plane, String id, String title, String text,
                   Objective objective, Reward reward, boolean capstone) {
        this(plane, id, title, text, objective, reward, capstone, List.of());
    }

    /** {@code plane/id} — the mission's address. */
    public String key() {
        // Plane "a" with id "b" gives "a/b".
        return plane + "/" + id;
    }

    /** A plane file's missions: the {@code missions} array plus an optional {@code capstone} object. */
    public static List<Mission> parsePlane(String plane, JsonObject o) {
        List<Mission> out = new ArrayList<>();
        if (o.has("missions")) for (JsonElement el : o.getAsJsonArray("missions")) out.add(parse(plane, el.getAsJsonObject(), false));
        // The capstone is always appended after the regular missions and is the only one flagged
        // true.
        if (o.has("capstone")) out.add(parse(plane, o.getAsJsonObject("capstone"), true));
        return List.copyOf(out);
    }

    public static Mission parse(String plane, JsonObject m, boolean capstone) {
        JsonObject obj = m.getAsJsonObject("objective");
        Map<String, String> where = new LinkedHashMap<>();
        // Values are read with getAsString, so a number such as 5 is stored as "5"; a nested
        // object or array value throws.
        if (obj.has("where")) obj.getAsJsonObject("where").entrySet()
                .forEach(e -> where.put(e.getKey(), e.getValue().getAsString()));
        // The type is required; missing targets become an empty list.
        Objective objective = new Objective(obj.get("type").getAsString(),
                strings(obj.getAsJsonArray("targets")),
                obj.has("count") ? obj.get("count").getAsInt() : 1, where);
        Reward reward = Reward.NONE;
        if (m.has("reward")) {
            JsonObject r = m.getAsJsonObject("reward");
            // A missing boosters value is stored as 0 and still pays 1 through paidBoosters.
            reward = new Reward(strings(r.getAsJsonArray("cards")), strings(r.getAsJsonArray("pools")),
                    r.has("boosters") ? r.get("boosters").getAsInt() : 0);
        }
        // map: a single place id, an array of them, or absent.
        List<String> places = m.has("map") && m.get("map").isJsonArray()
                ? strings(m.getAsJsonArray("map"))
                : m.has("map") ? List.of(m.get("map").getAsString()) : List.of();
        // id and title are required; missing text becomes the empty string.
        return new Mission(plane, m.get("id").getAsString(), m.get("title").getAsString(),
                m.has("text") ? m.get("text").getAsString() : "",
                objective, reward, capstone, places);
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        // Gson returns null for an absent array, which yields an empty list here.
        if (a != null) a.forEach(e -> out.add(e.getAsString()));
        return out;
    }

}
