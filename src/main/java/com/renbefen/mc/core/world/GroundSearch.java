/*
 * Finds the ground surface in a column using only a solidity test: it probes downward every stride
 * blocks, then binary-searches between the last air probe and the first solid one.
 */
package com.renbefen.mc.core.world;

import java.util.function.IntPredicate;

/**
 * Ground level in a column: a coarse downward pass followed by a binary
 * search, not a linear scan from the sky. Columns are assumed to be
 * air-above / solid-below, so the boundary is found in few probes.
 *
 * <p>Pure and Minecraft-free: {@link IntPredicate} plus arithmetic.
 */
public final class GroundSearch {

    private GroundSearch() {}

    /**
     * The lowest air y directly above the ground, searching down from
     * {@code top}; {@code top + 1} if {@code top} itself is solid, or
     * {@code floor} if the column is all air down to there.
     *
     * @param stride coarse step length; solid runs thinner than the stride may
     *               be skipped by the coarse pass.
     */
    public static int ground(IntPredicate solid, int top, int floor, int stride) {
        if (solid.test(top)) return top + 1;
        int air = top; // invariant: air is not solid
        for (int y = top - stride; y > floor; y -= stride) {
            if (solid.test(y)) {
                int lo = y; // invariant: solid
                // Example: top 100, stride 8, solid up to 63: probes 92 to 68 are air, 60 is
                // solid, and the search tests 64, 62, 63 and returns 64.
                while (air - lo > 1) {
                    int mid = (air + lo) >> 1;
                    if (solid.test(mid)) lo = mid;
                    else air = mid;
                }
                return air;
            }
            air = y;
        }
        // floor itself is never probed.
        int lo = floor;
        while (air - lo > 1) {
            int mid = (air + lo) >> 1;
            if (solid.test(mid)) lo = mid;
            else air = mid;
        }
        return lo > floor ? air : floor;
    }
}
