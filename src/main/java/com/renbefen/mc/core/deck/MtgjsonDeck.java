/*
 * Turns MTGJSON preconstructed-deck data into the deck model. files picks, from the deck list, the
 * file names to fetch by deck type. parse reads one fetched file's "data" object into a DeckList,
 * building all three boards with the same card reader. Absent text fields read as empty strings.
 */
package com.renbefen.mc.core.deck;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Preconstructed decks as MTGJSON lists them. */
public final class MtgjsonDeck {

    private MtgjsonDeck() {}

    /** The file names of the deck-list entries whose type is one of {@code types}. */
    public static List<String> files(JsonArray data, Set<String> types) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : data) {
            JsonObject d = e.getAsJsonObject();
            // An entry lacking a type or a fileName is skipped rather than failing.
            if (d.has("type") && types.contains(d.get("type").getAsString()) && d.has("fileName")) {
                out.add(d.get("fileName").getAsString());
            }
        }
        return out;
    }

    /** One deck file's "data": its commanders, main board and sideboard. */
    public static DeckList parse(JsonObject data) {
        return new DeckList(board(data, "commander"), board(data, "mainBoard"), board(data, "sideBoard"));
    }

    private static List<DeckList.Entry> board(JsonObject data, String key) {
        List<DeckList.Entry> out = new ArrayList<>();
        // An absent board yields an empty list, so a deck with no commander key gets an empty
        // command zone.
        if (!data.has(key)) return out;
        for (JsonElement e : data.getAsJsonArray(key)) {
            JsonObject c = e.getAsJsonObject();
            Set<String> ci = new LinkedHashSet<>();
            if (c.has("colorIdentity")) c.getAsJsonArray("colorIdentity").forEach(x -> ci.add(x.getAsString()));
            // MTGJSON writes "Legal", "Banned"...; the deck rules read them lower-cased.
            Map<String, String> legal = new LinkedHashMap<>();
            if (c.has("legalities")) c.getAsJsonObject("legalities").entrySet()
                    .forEach(l -> legal.put(l.getKey(), l.getValue().getAsString().toLowerCase(Locale.ROOT)));
            String oracle = str(c, "text");
            // The Scryfall id lives in the nested identifiers object; a card without that object
            // gets an empty id.
            String sid = c.has("identifiers") ? str(c.getAsJsonObject("identifiers"), "scryfallId") : "";
            CardInfo card = new CardInfo(str(c, "name"), str(c, "setCode"), str(c, "number"), str(c, "type"),
                    Set.copyOf(ci), Map.copyOf(legal), CardInfo.copyLimitFromOracle(oracle), str(c, "rarity"), sid,
                    CardInfo.companionFromOracle(oracle));
            // A card without a count stands for one copy.
            out.add(new DeckList.Entry(card, c.has("count") ? c.get("count").getAsInt() : 1));
        }
        return out;
    }

    /**
     * A missing key and a JSON null both read as an empty string; any other value goes through
     * Gson's getAsString.
     */
    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
