package com.renbefen.mc.core.deck;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A public deck as the Moxfield deck service returns it, and the deck it makes. */
public record MoxfieldDeck(String name, String publicId, String formatId, List<Line> lines) {

    /** Where a listed card goes. */
    public enum Board { COMMANDER, MAIN, SIDEBOARD }

    /** Copies of one card for one board. */
    public record Line(CardInfo card, int qty, Board board) {}

    private static final Pattern ID = Pattern.compile("^(?:https?://(?:www\\.)?moxfield\\.com/decks/)?([A-Za-z0-9_-]{6,40})/?(?:[?#].*)?$");

    public MoxfieldDeck {
        lines = List.copyOf(lines);
    }

    /** The public id in a deck link or a bare id; empty for anything else. */
    public static Optional<String> parseId(String urlOrId) {
        if (urlOrId == null) return Optional.empty();
        Matcher m = ID.matcher(urlOrId.strip());
        return m.matches() ? Optional.of(m.group(1)) : Optional.empty();
    }

    /** The lookup of one deck at the deck service's address (setting renbefen.moxfieldApi). */
    public static String apiUrl(String publicId) {
        return System.getProperty("renbefen.moxfieldApi", "https://api2.moxfield.com") + "/v2/decks/all/" + publicId;
    }

    /** The service's name for one of our format ids ("standard_brawl" is "standardbrawl"). */
    public static String moxfieldFormat(String formatId) {
        return formatId.toLowerCase(Locale.ROOT).replace("_", "");
    }

    /** Reads a deck: its commanders, companions (kept in the sideboard), main board and sideboard. */
    public static MoxfieldDeck parse(JsonObject o) {
        List<Line> lines = new ArrayList<>();
        board(o, "commanders", Board.COMMANDER, lines);
        board(o, "mainboard", Board.MAIN, lines);
        board(o, "companions", Board.SIDEBOARD, lines);
        board(o, "sideboard", Board.SIDEBOARD, lines);
        return new MoxfieldDeck(str(o, "name"), str(o, "publicId"), str(o, "format"), lines);
    }

    private static void board(JsonObject o, String key, Board board, List<Line> out) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(key).entrySet()) {
            JsonObject entry = e.getValue().getAsJsonObject();
            JsonObject c = entry.has("card") ? entry.getAsJsonObject("card") : new JsonObject();
            Set<String> ci = new LinkedHashSet<>();
            if (c.has("color_identity")) c.getAsJsonArray("color_identity").forEach(x -> ci.add(x.getAsString()));
            Map<String, String> legal = new LinkedHashMap<>();
            if (c.has("legalities")) c.getAsJsonObject("legalities").entrySet()
                    .forEach(l -> legal.put(l.getKey(), l.getValue().getAsString().toLowerCase(Locale.ROOT)));
            String oracle = str(c, "oracle_text");
            String name = c.has("name") ? str(c, "name") : e.getKey();
            CardInfo card = new CardInfo(name, str(c, "set"), str(c, "cn"), str(c, "type_line"), Set.copyOf(ci),
                    Map.copyOf(legal), CardInfo.copyLimitFromOracle(oracle), str(c, "rarity"), str(c, "scryfall_id"),
                    CardInfo.companionFromOracle(oracle));
            int qty = entry.has("quantity") ? entry.get("quantity").getAsInt() : 1;
            if (qty > 0) out.add(new Line(card, qty, board));
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** All listed copies. */
    public int cardCount() {
        return lines.stream().mapToInt(Line::qty).sum();
    }

    public int sideboardCount() {
        return lines.stream().filter(l -> l.board() == Board.SIDEBOARD).mapToInt(Line::qty).sum();
    }

    /** The deck without its sideboard. */
    public MoxfieldDeck withoutSideboard() {
        return withoutSideboard(false);
    }

    /** The deck without its sideboard; lessons stay in it when the format fetches them from there. */
    public MoxfieldDeck withoutSideboard(boolean lessonsInSideboard) {
        return new MoxfieldDeck(name, publicId, formatId, lines.stream()
                .filter(l -> l.board() != Board.SIDEBOARD
                        || lessonsInSideboard && l.card().typeLine().contains("Lesson"))
                .toList());
    }

    public DeckList toDeckList() {
        List<DeckList.Entry> commanders = new ArrayList<>(), main = new ArrayList<>(), side = new ArrayList<>();
        for (Line l : lines) {
            DeckList.Entry e = new DeckList.Entry(l.card(), l.qty());
            switch (l.board()) {
                case COMMANDER -> commanders.add(e);
                case MAIN -> main.add(e);
                case SIDEBOARD -> side.add(e);
            }
        }
        return new DeckList(commanders, main, side);
    }
}
