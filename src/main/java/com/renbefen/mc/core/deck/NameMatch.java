package com.renbefen.mc.core.deck;

import java.util.Locale;
import java.util.Map;

/** Finds a card by name in a map keyed by lower-cased names, across the halves of "A // B" names. */
public final class NameMatch {

    private static final String SPLIT = " // ";

    private NameMatch() {}

    /**
     * The value for {@code name}: the whole name first, then its front half, then a two-part key
     * one of whose halves is the name; null when nothing matches.
     */
    public static <V> V find(Map<String, V> byLowerName, String name) {
        if (name == null) return null;
        String key = name.toLowerCase(Locale.ROOT);
        V v = byLowerName.get(key);
        if (v != null) return v;
        int split = key.indexOf(SPLIT);
        if (split > 0 && (v = byLowerName.get(key.substring(0, split))) != null) return v;
        for (Map.Entry<String, V> e : byLowerName.entrySet()) {
            if (!e.getKey().contains(SPLIT)) continue;
            for (String half : e.getKey().split(SPLIT)) if (half.strip().equals(key)) return e.getValue();
        }
        return null;
    }
}
