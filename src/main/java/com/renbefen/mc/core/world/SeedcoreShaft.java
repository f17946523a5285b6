/*
 * Tests whether a block lies in a roughly cylindrical shaft around the x/z origin. Its wall radius
 * varies by up to JAG with 2D simplex noise sheared by height. contains applies cheap bounds first
 * and samples radius only in the band where the noise matters.
 */
package com.renbefen.mc.core.world;

/**
 * The vertical shaft above the seedcore sphere, centred on the x/z origin. Simplex/fBm noise perturbs the
 * wall so the shaft is not a simple vertical cylinder.
 */
public final class SeedcoreShaft {
    /** Nominal shaft radius from the axis, on x/z only. */
    public static final double RADIUS = 25;
    /** Maximum ± jag amplitude added to {@link #RADIUS} by the noise. */
    public static final double JAG = 5;

    private SeedcoreShaft() {}

    /** The widest return of {@link #radius}, ceil'd. */
    public static final int REACH = (int) Math.ceil(RADIUS + JAG);

    /** The shaft's lower end: the seedcore sphere's bottom raised by its ceiling height at the axis. */
    public static int bottom() {
        PhyrexiaSpheres.Sphere sphere = PhyrexiaSpheres.Sphere.SEEDCORE;
        // Recomputed from PhyrexiaSpheres on every call, with the ceiling height floored before it
        // is added.
        return sphere.bottom() + (int) Math.floor(PhyrexiaSpheres.ceiling(sphere, 0, 0));
    }

    /** Jagged shaft radius at a block; the noise inputs shift with depth so the wall varies as it climbs. */
    public static double radius(int worldX, int worldY, int worldZ) {
        // Both samples arrive in 0..<1 and are remapped to −1..<1. The x and z inputs slide with
        // worldY, so the wall pattern drifts with height.
        double broad = 2.0 * SimplexNoise.fbm(worldX + worldY * 0.61, worldZ - worldY * 0.37, 11.0, 2601L) - 1.0;
        double fine = 2.0 * SimplexNoise.noise(worldX - worldY * 0.43, worldZ + worldY * 0.53, 4.0, 2602L) - 1.0;
        // The weights 1.2 and 0.45 can push the sum past ±1, so the clamp keeps the radius within
        // 20..30.
        return RADIUS + JAG * Math.clamp(1.20 * broad + 0.45 * fine, -1.0, 1.0);
    }

    /** Whether a block lies inside the shaft: at or above {@link #bottom()} and within the jagged wall. */
    public static boolean contains(int worldX, int worldY, int worldZ) {
        if (worldY < bottom()) return false;
        double axisDistance = Math.sqrt((double) worldX * worldX + (double) worldZ * worldZ);
        // REACH is 30, the largest possible radius. A distance of 22 passes this check and falls
        // through to the noise test.
        if (axisDistance >= REACH) return false;
        // inside the minimum radius the noise need not be evaluated
        return axisDistance <= RADIUS - JAG || axisDistance < radius(worldX, worldY, worldZ);
    }
}
