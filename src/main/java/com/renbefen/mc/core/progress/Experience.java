package com.renbefen.mc.core.progress;

/** Experience points by the game's level curve. */
public final class Experience {

    private Experience() {}

    /** All the points a player holds at {@code level} with the bar {@code progress} (0..1) full. */
    public static long points(int level, float progress) {
        return total(level) + Math.round(Math.clamp(progress, 0f, 1f) * toNext(level));
    }

    /** Points needed to reach a level from zero. */
    static long total(int level) {
        long l = Math.max(0, level);
        if (l <= 16) return l * l + 6 * l;
        if (l <= 31) return Math.round(2.5 * l * l - 40.5 * l + 360);
        return Math.round(4.5 * l * l - 162.5 * l + 2220);
    }

    /** Points from a level to the next. */
    static long toNext(int level) {
        if (level <= 15) return 2L * Math.max(0, level) + 7;
        if (level <= 30) return 5L * level - 38;
        return 9L * level - 158;
    }
}
