package com.renbefen.mc.engine.forge;

import java.util.Set;

/** Public access to the set of keywords shown on the board. */
public final class ForgeSessionKeywords {
    private ForgeSessionKeywords() {}

    /**
     * The same unmodifiable set the session uses to filter keywords.
     */
    public static Set<String> shown() {
        return ForgeSession.SHOWN_KEYWORDS;
    }
}
