package com.renbefen.mc.core.deck;

/** Free-import allowance: a negative limit means unlimited; else free while used < limit. */
public final class FreeImports {

    private FreeImports() {}

    public static boolean allowed(int used, int limit) {
        // A limit of zero never allows a free import.
        return limit < 0 || used < limit;
    }

    /** -1 = unlimited; otherwise the imports left, never below zero. */
    public static int remaining(int used, int limit) {
        // For example, 5 used against a limit of 3 leaves 0, not -2.
        return limit < 0 ? -1 : Math.max(0, limit - used);
    }
}
