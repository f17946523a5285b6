/*
 * Builds GameFormat records from JSON, using defaults for absent or null keys. It indexes them by
 * id and by normalized alias so that loose spellings still find a format. get first tries the
 * normalized input as an id, then goes through the alias table to an id. Ids are stored as given
 * and are never normalized, so a direct id lookup succeeds only for ids that are already
 * lower-case with underscores.
 */
package com.renbefen.mc.core.format;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Indexes {@link GameFormat}s by id and by alias, where lookups are normalized
 * (trimmed, lower-cased, spaces and hyphens turned into underscores).
 */
public final class FormatRegistry {
    private final Map<String, GameFormat> byId = new LinkedHashMap<>();
    private final Map<String, String> aliases = new LinkedHashMap<>();

    public static FormatRegistry of(Collection<GameFormat> formats) {
        FormatRegistry r = new FormatRegistry();
        formats.forEach(r::add);
        return r;
    }

    public void add(GameFormat f) {
        // Adding a format with an existing id replaces the earlier format in its original
        // position. An alias shared by two formats points to whichever was added last.
        byId.put(f.id(), f);
        for (String a : f.aliases()) aliases.put(normalize(a), f.id());
    }

    /** Resolve by id or alias (normalized). */
    public Optional<GameFormat> get(String idOrAlias) {
        String key = normalize(idOrAlias);
        GameFormat f = byId.get(key);
        // An alias whose target id is not in byId still yields an empty result.
        if (f == null && aliases.containsKey(key)) f = byId.get(aliases.get(key));
        return Optional.ofNullable(f);
    }

    public Collection<GameFormat> all() { return Collections.unmodifiableCollection(byId.values()); }

    public List<String> ids() { return new ArrayList<>(byId.keySet()); }

    public static String normalize(String s) {
        // Example: " Pauper-Cube " becomes "pauper_cube". A null input gives an empty key instead
        // of throwing.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    // ---- pure data -> typed record parsing ---

    public static GameFormat parse(String id, JsonObject o) {
        List<String> aliases = new ArrayList<>();
        if (o.has("aliases")) o.getAsJsonArray("aliases").forEach(e -> aliases.add(e.getAsString()));
        // deck_size may be absent; intOr accepts the resulting null object and falls back to a
        // minimum of 60 and a maximum of -1, meaning uncapped.
        JsonObject size = o.getAsJsonObject("deck_size");
        Optional<GameFormat.CommandZone> cz = Optional.empty();
        if (o.has("command_zone")) {
            JsonObject c = o.getAsJsonObject("command_zone");
            // The defaults are exactly one commander, color identity enforced, the commander
            // counted toward deck size, and no rarity requirement.
            cz = Optional.of(new GameFormat.CommandZone(
                    intOr(c, "min", 1), intOr(c, "max", 1),
                    boolOr(c, "color_identity", true), boolOr(c, "counts_toward_deck", true),
                    str(c, "commander_rarity", "")));
        }
        return new GameFormat(
                id,
                str(o, "name", id),
                List.copyOf(aliases),
                str(o, "legality_key", ""),
                intOr(size, "min", 60),
                intOr(size, "max", -1),
                intOr(o, "max_copies", 4),
                intOr(o, "sideboard_max", 15),
                cz,
                intOr(o, "starting_life", 20),
                str(o, "life_format", "standard"),
                boolOr(o, "lessons_in_sideboard", false));
    }

    private static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        // A JSON null counts the same as an absent key. The same rule holds for intOr and boolOr.
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }
    private static int intOr(JsonObject o, String k, int def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }
    private static boolean boolOr(JsonObject o, String k, boolean def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }
}
