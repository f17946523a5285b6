/*
 * Sets dust amounts for cards. dustFor gives a card a point value by rarity and spreads it over
 * its colour identity, using DUST for both colour order and the colour keys allowed. Both
 * reprintCostFor variants start from that shred value: one doubles it, and the other prices from
 * dollars but never drops below the shred amount plus one.
 */
package com.renbefen.mc.crafting;

import com.renbefen.mc.core.cards.CardPool;
import com.renbefen.mc.core.deck.CardInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

/**
 * Dust values: what shredding a card yields ({@link #dustFor}) and what reprinting
 * it costs ({@link #reprintCostFor(CardInfo)} and its price-based variant).
 */
public final class ScriptoriumValues {
    private ScriptoriumValues() {}

    /** WUBRG + colourless, in that order, with each dust colour's name. */
    public static final Map<String, String> DUST =
            new LinkedHashMap<>();

    static {
        DUST.put("W", "white");
        DUST.put("U", "blue");
        DUST.put("B", "black");
        DUST.put("R", "red");
        DUST.put("G", "green");
        DUST.put("C", "colorless");
    }

    /** Dust a card is worth, by rarity, then split as evenly as whole points allow
     *  across its colour identity. Basic lands yield nothing. */
    public static Map<String, Integer> dustFor(CardInfo card) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // Checked before the rarity lookup, so a basic land of any rarity returns the empty map.
        if (card.typeLine() != null && card.typeLine().startsWith("Basic")) return out;
        int value = switch (CardPool.Rarity.of(card.rarity())) {
            case COMMON -> 1;
            case UNCOMMON -> 2;
            case RARE -> 4;
            case MYTHIC -> 8;
        };
        Set<String> colors = card.colorIdentity();
        if (colors.isEmpty()) {
            out.put("C", value);
        } else {
            // Ceiling division: no colour leaves short of a point.
            int each = Math.max(1, (value + colors.size() - 1) / colors.size());
            // Iterating DUST gives WUBRG-then-C order; identity entries that are not DUST keys get
            // no dust at all.
            for (String c : DUST.keySet()) if (colors.contains(c)) out.put(c, each);
        }
        return out;
    }

    /** A reprint costs twice what the card shreds for. */
    public static Map<String, Integer> reprintCostFor(CardInfo card) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // For example, a rare in W and U shreds for 2 each and costs 4 each to reprint; a basic
        // land costs nothing.
        dustFor(card).forEach((c, n) -> out.put(c, n * 2));
        return out;
    }

    /** Dust per dollar of a card's price, for price-based reprint costs. */
    public static final int PRICE_FACTOR = 3;

    /**
     * A reprint priced off the card's dollar value when it is known and positive: the
     * total is split across the same colours as {@link #dustFor}, and each colour costs
     * at least one more than shredding yields. Unknown or unpriced: exactly
     * {@link #reprintCostFor(CardInfo)}.
     */
    public static Map<String, Integer> reprintCostFor(CardInfo card, OptionalDouble usd) {
        Map<String, Integer> shred = dustFor(card);
        // The negated comparison also routes NaN to the doubled cost, as well as zero, negative
        // and missing prices.
        if (shred.isEmpty() || usd.isEmpty() || !(usd.getAsDouble() > 0)) {
            return reprintCostFor(card);
        }
        // The small epsilon keeps a product that floating point puts a hair above a whole number
        // from rounding up. For example, $2.50 gives 7.5 and then 8.
        int total = Math.max(1, (int) Math.ceil(usd.getAsDouble() * PRICE_FACTOR - 1e-9));
        // Split as evenly as dustFor does: 8 over two colours is 4 each.
        int each = Math.max(1, (total + shred.size() - 1) / shred.size());
        Map<String, Integer> out = new LinkedHashMap<>();
        // Each colour pays the larger of the even share and one more than it shreds for; with
        // shares of 4 and shred values of 2, each costs 4.
        shred.forEach((c, n) -> out.put(c, Math.max(each, n + 1)));
        return out;
    }
}
