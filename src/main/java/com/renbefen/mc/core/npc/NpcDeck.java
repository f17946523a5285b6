/*
 * Turns one NPC deck's JSON object into an immutable record holding its cards as a DeckList. Every
 * card is built from its own object, and its legality string is stored only under the deck's
 * legality key. Missing optional strings become "", and missing card arrays become empty boards.
 * The record then answers theme questions, which PlaneDecks uses to bind decks to planes.
 */
package com.renbefen.mc.core.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.DeckList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One NPC deck, parsed from JSON: its bracket, colors, themes, optional boss, and its cards as a
 * {@link DeckList}. Each card's legality is kept only under {@code legality_key}.
 */
public record NpcDeck(String id, String name, String format, String legalityKey, Bracket bracket,
        Set<String> colors, String source, String author, DeckList deck, String boss, String bossColor,
        Set<String> themes) {

    /** Whether the deck carries a theme. */
    public boolean has(String theme) {
        return themes.contains(theme);
    }

    /** Whether the deck is bound to a plane by a "plane:" theme. */
    public boolean planeBound() {
        // Any theme that starts with the tag counts, whichever plane it names.
        return themes.stream().anyMatch(t -> t.startsWith(com.renbefen.mc.core.npc.PlaneDecks.TAG));
    }

    public static NpcDeck parse(String id, JsonObject o) {
        // The keys legality_key, name, format and bracket are read without a presence check, so
        // every deck must carry them.
        String legalityKey = o.get("legality_key").getAsString();
        var colors = new LinkedHashSet<String>();
        // Colors are optional and kept as written, with no case change. Duplicates collapse.
        if (o.has("colors")) {
            o.getAsJsonArray("colors").forEach(e -> colors.add(e.getAsString()));
        }
        // A missing commanders, main or sideboard array yields an empty board. Cards keep their
        // JSON order within each board.
        var list = new DeckList(entries(o.getAsJsonArray("commanders"), legalityKey),
                entries(o.getAsJsonArray("main"), legalityKey),
                entries(o.getAsJsonArray("sideboard"), legalityKey));
        return new NpcDeck(id, o.get("name").getAsString(), o.get("format").getAsString(), legalityKey,
                Bracket.of(o.get("bracket").getAsInt()), Set.copyOf(colors), str(o, "source"),
                str(o, "author"), list, str(o, "boss"), str(o, "boss_color"), themes(o));
    }

    /**
     * Duplicate themes collapse, and a missing "themes" key gives an empty set.
     */
    private static Set<String> themes(JsonObject o) {
        var out = new LinkedHashSet<String>();
        if (o.has("themes")) {
            o.getAsJsonArray("themes").forEach(e -> out.add(e.getAsString()));
        }
        return Set.copyOf(out);
    }

    /**
     * The returned list is a plain mutable ArrayList, empty when the array is absent.
     */
    private static List<DeckList.Entry> entries(JsonArray a, String legalityKey) {
        var out = new ArrayList<DeckList.Entry>();
        if (a == null) {
            return out;
        }
        for (var el : a) {
            JsonObject c = el.getAsJsonObject();
            var ci = new LinkedHashSet<String>();
            if (c.has("ci")) {
                c.getAsJsonArray("ci").forEach(e -> ci.add(e.getAsString()));
            }
            // A blank key stores no legality at all. Otherwise the card's "legal" string is stored
            // under that key, as "" when the card has none.
            Map<String, String> legal = legalityKey.isBlank() ? Map.of()
                    : Map.of(legalityKey, str(c, "legal"));
            // A card needs only "name"; set, cn, type, rarity and sid default to "", and limit
            // defaults to 0.
            var info = new CardInfo(c.get("name").getAsString(), str(c, "set"), str(c, "cn"), str(c, "type"),
                    Set.copyOf(ci), legal, c.has("limit") ? c.get("limit").getAsInt() : 0, str(c, "rarity"),
                    str(c, "sid"));
            // Every card entry must carry "qty", because it is read without a presence check.
            out.add(new DeckList.Entry(info, c.get("qty").getAsInt()));
        }
        return out;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Both a missing key and an explicit JSON null become "", so a null string never reaches
        // the record.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
