/*
 * Turns a token image key into a ranked list of tokensCode/collectorNumber printings to try.
 * script extracts the script name from the key. of puts the printing the key itself names first,
 * then adds printings of that script from all editions. Those come from printed and are cached per
 * script in BY_SCRIPT. Duplicates are skipped and the whole list is capped at MOST entries.
 */
package com.renbefen.mc.engine.forge;

import forge.StaticData;
import forge.card.CardEdition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Printings for token permanents, taken from Forge's edition data.
 *
 * <p>A token image key starting {@code t:} names the token script, optionally followed by
 * {@code |set|number}; this class turns it into {@code tokensCode/collectorNumber} printings
 * from the editions that list tokens of that script.
 */
public final class TokenPrintings {

    private TokenPrintings() {}

    /**
     * Maps a script name to its printings from printed. It is filled lazily and never cleared.
     */
    private static final Map<String, List<String>> BY_SCRIPT = new ConcurrentHashMap<>();

    /** The leading script name of a {@code t:} key, or {@code ""} when the key is not one. */
    public static String script(String imageKey) {
        if (imageKey == null || !imageKey.startsWith("t:")) {
            return "";
        }
        String rest = imageKey.substring(2);
        int bar = rest.indexOf('|');
        // Example: "t:abc|SET|7" gives "abc", and "t:abc" alone also gives "abc".
        return bar < 0 ? rest : rest.substring(0, bar);
    }

    /**
     * 'set/collectorNumber' printings to try for a token, best ranked first.
     *
     * <p>The printing named in the key itself leads the list; the rest are printed tokens of the
     * same script from every edition, up to {@link #MOST} entries. Empty when the key is not a
     * token; partial when Forge's data fails to load.
     */
    public static List<String> of(String imageKey) {
        String script = script(imageKey);
        if (script.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // For "t:abc|SET|7" the parts are abc, SET and 7; the key's own printing needs both a set
        // and a number.
        String[] parts = imageKey.substring(2).split("\\|");
        try {
            if (parts.length >= 3) {
                // the printing named in the key
                CardEdition own = StaticData.instance().getEditions().get(parts[1]);
                if (own != null && !own.getTokensCode().isEmpty()) {
                    out.add(own.getTokensCode() + "/" + parts[2]);
                }
            }
            for (String p : BY_SCRIPT.computeIfAbsent(script, TokenPrintings::printed)) {
                // The cap counts the key's own printing too, so out never exceeds MOST entries.
                if (out.size() >= MOST) {
                    break;
                }
                // Skips the copy of the key's own printing when the script listing also holds it.
                if (!out.contains(p)) {
                    out.add(p);
                }
            }
        } catch (RuntimeException e) {
            // Returns whatever was gathered before the failure. computeIfAbsent stores nothing
            // when printed throws, so a later call tries the scan again.
            return List.copyOf(out);
        }
        return List.copyOf(out);
    }

    /** Most printings {@link #of(String)} adds from the script listing. */
    static final int MOST = 8;

    /**
     * Every printed token of this script, in reverse of the editions' order, so the cap in
     * {@link #of(String)} keeps the entries from the end of that order.
     */
    private static List<String> printed(String script) {
        List<String> out = new ArrayList<>();
        for (CardEdition e : StaticData.instance().getEditions().getOrderedEditions()) {
            if (e.getTokensCode().isEmpty()) {
                continue; // no token code for the set
            }
            for (CardEdition.EditionEntry t : e.getTokens().get(script)) {
                // Tokens without a collector number cannot form a printing path, so they are
                // skipped.
                if (t.collectorNumber() != null && !t.collectorNumber().isEmpty()) {
                    out.add(e.getTokensCode() + "/" + t.collectorNumber());
                }
            }
        }
        Collections.reverse(out);
        return List.copyOf(out);
    }
}
