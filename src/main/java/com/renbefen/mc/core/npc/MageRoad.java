/*
 * Computes the roaming-mage target as a pure function of a base count, a player count and a rate.
 */
package com.renbefen.mc.core.npc;

/** How many roaming mages the world wants. */
public final class MageRoad {
    private MageRoad() {}

    /**
     * Target number of roaming mages: {@code base}, raised by half for each extra player (at most
     * three times {@code base}), scaled by {@code rate}. Zero when either is not positive.
     */
    public static int wanted(int base, int players, double rate) {
        if (base <= 0 || rate <= 0) {
            return 0;
        }
        // Base 4 with 3 players gives 4 × 2 = 8. With 6 players, 14 is capped at 12. Zero or
        // negative players count as one.
        double n = Math.min(base * 3.0, base * (1 + 0.5 * Math.max(0, players - 1)));
        return (int) Math.round(n * rate);
    }
}
