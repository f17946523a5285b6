/*
 * Tracks the compleation meter as an immutable value. Each event returns a new Compleation, and
 * the constructor clamps every result into 0..1. Gameplay effects come from the highest step the
 * level has reached, and barring depends on the compleated flag together with the level.
 */
package com.renbefen.mc.core.progress;

import com.renbefen.mc.core.world.PhyrexiaDepth;
import com.renbefen.mc.core.world.PhyrexiaSpheres;

import java.util.Locale;

/**
 * The compleation meter, from 0 to 1: it fills while in a Phyrexian sphere (faster the deeper the
 * layer) and on lost duels, and drains while away. Once compleated, the player stays compleated
 * while the level is at or above {@link #RETURN_BELOW}.
 */
public record Compleation(double level, boolean compleated) {
    public static final Compleation NONE = new Compleation(0, false);

    /** In-plane minutes to a full meter, by sphere layer 1..9. */
    private static final int[] MINUTES_TO_FULL = {120, 100, 80, 66, 54, 44, 36, 28, 20};
    public static final int DRAIN_MINUTES = 30;
    public static final double DUEL_LOSS = 0.15;
    public static final double RETURN_BELOW = 0.5;
    /** Healing multiplier once slow healing sets in. */
    public static final double SLOW_HEALING = 0.5;
    /** Notice range multiplier once noticed. */
    public static final double NOTICED_RANGE = 2.0;

    /** The cumulative steps, each reached at its level. */
    public enum Step {
        NONE(0), SLOW_HEALING(0.25), NOTICED(0.5), HIGHER_ANTE(0.75), COMPLEATED(1.0);

        public final double at;
        public final String id = name().toLowerCase(Locale.ROOT);

        Step(double at) {
            this.at = at;
        }
    }

    public Compleation {
        // Clamping here means a fill past 1 or a drain below 0 simply saturates.
        level = Math.clamp(level, 0.0, 1.0);
    }

    /** The meter gained per second in a sphere, by its layer. */
    public static double perSecond(PhyrexiaSpheres.Sphere s) {
        // Layer 9 gives 1 / (20 × 60) = 1/1200 per second.
        return 1.0 / (MINUTES_TO_FULL[PhyrexiaDepth.layer(s) - 1] * 60.0);
    }

    public Compleation inPlane(PhyrexiaSpheres.Sphere s, int seconds) {
        return new Compleation(level + perSecond(s) * seconds, compleated);
    }

    /** Drains while away; compleation is kept only while the level stays at or above RETURN_BELOW. */
    public Compleation away(int seconds) {
        // A full meter drains empty in DRAIN_MINUTES. Sixty seconds away removes 1/30.
        double next = level - seconds / (DRAIN_MINUTES * 60.0);
        // The flag can only drop to false here. Once false, it returns only through compleat().
        return new Compleation(next, compleated && next >= RETURN_BELOW);
    }

    public Compleation duelLost() {
        return new Compleation(level + DUEL_LOSS, compleated);
    }

    public Compleation compleat() {
        return new Compleation(1.0, true);
    }

    /** Whether the meter is full. */
    public boolean full() {
        // The tolerance lets sums that land just under 1 through floating-point error count as
        // full.
        return level >= 0.999999999;
    }

    public Step step() {
        Step out = Step.NONE;
        for (Step s : Step.values()) {
            // Steps are listed in rising order, so the loop ends on the highest step reached. The
            // 1e-9 slack lets a level such as 0.2499999999 count as 0.25.
            if (level >= s.at - 1e-9) {
                out = s;
            }
        }
        return out;
    }

    public boolean has(Step s) {
        // Steps are cumulative by ordinal: NOTICED also has SLOW_HEALING.
        return step().ordinal() >= s.ordinal();
    }

    /** The level as a whole percent: never rounds up. */
    public int percent() {
        // 0.29 × 100 evaluates to 28.999999999999996. The epsilon makes that 29 instead of 28.
        return (int) java.lang.Math.floor(level * 100 + 1e-9);
    }

    /** Heals arrive at this share of their power. */
    public double healing() {
        // The 0.5 here matches SLOW_HEALING, and the 2.0 below matches NOTICED_RANGE.
        return has(Step.SLOW_HEALING) ? 0.5 : 1.0;
    }

    /** The range at which the player is noticed: doubled once noticed. */
    public double noticeRange(double base) {
        return has(Step.NOTICED) ? base * 2.0 : base;
    }

    /** One extra ante from the higher-ante step on. */
    public int extraAnte() {
        return has(Step.HIGHER_ANTE) ? 1 : 0;
    }

    /** Barred while compleated at or above RETURN_BELOW. */
    public boolean barred() {
        return compleated && level >= RETURN_BELOW;
    }

    /** Minutes of draining left until no longer barred; 0 when not barred. */
    public int minutesUntilWelcome() {
        return barred()
                ? Math.max(1, (int) Math.ceil((level - RETURN_BELOW) * DRAIN_MINUTES - 1e-9))
                : 0;
    }
}
