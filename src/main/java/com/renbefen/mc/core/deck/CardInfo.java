package com.renbefen.mc.core.deck;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** What a card needs to know to be deck-built. */
public record CardInfo(String name, String set, String collectorNumber, String typeLine,
                       Set<String> colorIdentity, Map<String, String> legalities, int copyLimit,
                       String rarity, String scryfallId, boolean companion) {

    /** Constructor without the companion flag — defaults it false. */
    public CardInfo(String name, String set, String collectorNumber, String typeLine,
                    Set<String> colorIdentity, Map<String, String> legalities, int copyLimit,
                    String rarity, String scryfallId) {
        this(name, set, collectorNumber, typeLine, colorIdentity, legalities, copyLimit, rarity, scryfallId, false);
    }

    /** Constructor without {@code scryfallId} (defaults empty) or the companion flag (defaults false). */
    public CardInfo(String name, String set, String collectorNumber, String typeLine,
                    Set<String> colorIdentity, Map<String, String> legalities, int copyLimit, String rarity) {
        this(name, set, collectorNumber, typeLine, colorIdentity, legalities, copyLimit, rarity, "", false);
    }

    public boolean isBasicLand() {
        // The match is case-sensitive and looks anywhere in the type line.
        return typeLine != null && typeLine.contains("Basic") && typeLine.contains("Land");
    }

    /**
     * True for a " // " name whose two faces each have a picture of their own (a double-faced
     * card), false for one picture holding both halves: a split card (both halves instants or
     * sorceries, or a Room) or an adventure.
     */
    public boolean twoPictured() {
        if (name == null || !name.contains(" // ") || typeLine == null) return false;
        String[] faces = typeLine.split(" // ");
        if (faces.length != 2) return false;
        if (faces[1].contains("Adventure") || faces[0].contains("Room")) return false;
        return !(spell(faces[0]) && spell(faces[1]));
    }

    private static boolean spell(String face) {
        return face.contains("Instant") || face.contains("Sorcery");
    }

    /** The stored legality for the format key, or "unknown" when there is none. */
    public String legality(String key) {
        return legalities.getOrDefault(key, "unknown");
    }

    /**
     * True when there is no legality data at all or every format reads
     * {@code not_legal}; see {@code DeckValidator.allowedAsUnreleased}.
     */
    public boolean unreleased() {
        // An empty legality map also counts as unreleased.
        return legalities.isEmpty() || legalities.values().stream().allMatch("not_legal"::equals);
    }

    /** Companion when an oracle line begins "Companion —". */
    public static boolean companionFromOracle(String oracle) {
        // (?m) lets ^ match at any line start, so the companion line need not come first. Only an
        // em dash matches.
        return oracle != null && Pattern.compile("(?m)^Companion\\s+—").matcher(oracle).find();
    }

    /**
     * The per-card copy limit stated in oracle text: -1 for "a deck can have
     * any number of cards named…", 7 or 9 for "up to seven/nine cards
     * named…", or 0 when the oracle states no exception.
     */
    public static int copyLimitFromOracle(String oracle) {
        if (oracle == null) return 0;
        String o = oracle.toLowerCase(Locale.ROOT);
        // The text is lower-cased first, so capitalization does not matter. 0 means DeckValidator
        // falls back to the format's own copy limit.
        if (o.contains("a deck can have any number of cards named")) return -1;
        if (o.contains("a deck can have up to seven cards named")) return 7;
        if (o.contains("a deck can have up to nine cards named")) return 9;
        return 0;
    }
}
