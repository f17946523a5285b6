/*
 * Tells which of two alternating turns an overworld tick count falls in, and how long until the
 * next switch; each turn spans DAY × DAYS = 72000 ticks, and floor arithmetic keeps negative times
 * on the same cadence.
 */
package com.renbefen.mc.core.world;

/**
 * Shadowmoor's turn: the sky alternates every {@link #DAYS} in-game days,
 * with every other turn belonging to Shadowmoor. Pure and Minecraft-free.
 */
public final class Aurora {

    private Aurora() {
    }

    /** Minecraft renders one day per 24000 world ticks. */
    public static final long DAY = 24000L;

    /** Game days per turn. */
    public static final int DAYS = 3;

    /** Whether Shadowmoor's turn is running at the given overworld time. */
    public static boolean shadowmoor(long overworldTime) {
        return Math.floorMod(Math.floorDiv(overworldTime, DAY * DAYS), 2) == 1;
    }

    /** World ticks until the next turn change at the given overworld time. */
    public static long untilTurn(long overworldTime) {
        long span = DAY * DAYS;
        // At tick 80000 this gives 72000 − 8000 = 64000; exactly on a boundary it returns the full
        // 72000, never 0.
        return span - Math.floorMod(overworldTime, span);
    }
}
