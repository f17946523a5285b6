/*
 * Decides from the game time alone whether a sandstorm is blowing and how long until the next one.
 * It also decides whether an exposed player is affected this second. Storm days are those whose
 * index leaves remainder EVERY_DAYS − 1, which is days 2, 5, 8 and so on.
 */
package com.renbefen.mc.core.world;

/**
 * A recurring sandstorm on a 3-day cycle: on the storm day a blow begins at tick
 * {@link #STARTS} of the day and lasts {@link #LASTS} ticks. One blow per cycle,
 * so sandstorms are never back to back.
 */
public final class Sandstorm {

    /** Minecraft day length in world ticks. */
    public static final long DAY = 24_000L;
    /** One blow per this many days, on the storm day (day index ≡ 2 mod EVERY_DAYS). */
    public static final int EVERY_DAYS = 3;
    /** Ticks into the day at which the blow rolls in. */
    public static final long STARTS = 8_000L;
    /** Length of the blow in ticks (~5 real minutes). */
    public static final long LASTS = 6_000L;
    /** Seconds of exposure to the blow before the player is lost. */
    public static final int LOST_SECONDS = 30;
    /** Seconds of exposure before the first warning. */
    public static final int WARN_AT = 10;
    /** Seconds of exposure before the last warning. */
    public static final int LAST_WARNING_AT = 20;
    /** Light level at which the blow is held off. */
    public static final int LIGHT = 8;
    /** Radius within which a companion keeps the blow off. */
    public static final double COMPANION = 24.0;
    /** Scatter distance in blocks. */
    public static final int SCATTER = 7_000;

    private Sandstorm() {}

    /** Whether a blow is raging at this gametime. */
    public static boolean blowing(long gameTime) {
        // floorDiv and floorMod keep the day and the time of day consistent, even for negative
        // game times.
        long day = Math.floorDiv(gameTime, DAY), t = Math.floorMod(gameTime, DAY);
        // 57000 is day 2 at tick 9000, inside 8000..<14000, so a storm blows. Tick 14000 itself no
        // longer counts.
        return Math.floorMod(day, EVERY_DAYS) == EVERY_DAYS - 1 && t >= STARTS && t < STARTS + LASTS;
    }

    /** Gametime ticks until the next blow begins (0 if one is raging now). */
    public static long untilNext(long gameTime) {
        if (blowing(gameTime)) return 0;
        long day = Math.floorDiv(gameTime, DAY);
        // Scans today and the next three days for the first storm-day start still ahead. At 63000
        // (day 2, after the blow), day 2's start of 56000 has passed, so day 5's start of 128000
        // is found, giving 65000.
        for (long d = day; d < day + EVERY_DAYS + 1; d++) {
            long start = d * DAY + STARTS;
            if (Math.floorMod(d, EVERY_DAYS) == EVERY_DAYS - 1 && start > gameTime) return start - gameTime;
        }
        return EVERY_DAYS * DAY;
    }

    /** Whether the blow is getting to the player this second: unsheltered, dark, no companion nearby. */
    public static boolean lost(boolean sheltered, int light, boolean companionNear) {
        // All three conditions must hold, and a light level of exactly LIGHT already protects.
        return !sheltered && light < LIGHT && !companionNear;
    }
}
