/*
 * Tracks when each land was last found, as a map from land name to tick stamp, and allows a new
 * roll for that land once a day has passed. The maps are never changed in place: found returns a
 * new unmodifiable copy.
 */
package com.renbefen.mc.core.atlas;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Landfinding cooldowns, keyed by land name.
 */
public final class LandFinds {

    /** One Minecraft day in ticks. */
    public static final long WAIT = 24_000;

    private LandFinds() {}

    /** {@code true} if {@code land} may be rolled for now. A missing, expired or far-future-dated
        entry all answer yes, so a wait never gets stuck after the clock jumps back. */
    public static boolean ready(Map<String, Long> found, String land, long now) {
        Long at = found.get(land);
        // For a land stamped at 50,000, a now of 60,000 still waits and 74,000 is ready. A now of
        // 25,999 is also ready, because the clock has gone back by more than a day.
        return at == null || now - at >= WAIT || now < at - WAIT;
    }

    /** {@code found} with {@code land} stamped at {@code now}; a new map, the old untouched. */
    public static Map<String, Long> found(Map<String, Long> found, String land, long now) {
        Map<String, Long> out = new LinkedHashMap<>(found);
        out.put(land, now);
        return Map.copyOf(out);
    }
}
