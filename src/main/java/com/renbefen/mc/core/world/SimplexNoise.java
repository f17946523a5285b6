/*
 * Produces smooth 2D noise in 0..<1 by summing falloff-weighted gradient contributions from the
 * three corners of a triangular lattice cell. fbm mixes a base octave with a finer one. Corner
 * gradients come from ValueNoise's hash.
 */
package com.renbefen.mc.core.world;

/**
 * Deterministic 2D simplex noise plus a small fractal sum.
 */
public final class SimplexNoise {
    private SimplexNoise() {}

    /**
     * These are the standard 2D simplex skew and unskew factors between the square grid and the
     * triangular grid.
     */
    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;

    /** 2D simplex noise ({@code 0..<1}) at coordinates divided by {@code cell}. */
    public static double noise(double x, double z, double cell, long salt) {
        x /= cell;
        z /= cell;
        double s = (x + z) * F2;
        int i = (int) Math.floor(x + s);
        int j = (int) Math.floor(z + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t);
        double z0 = z - (j - t);
        // The larger offset selects the lower or the upper triangle of the skewed square, which
        // decides the middle corner.
        int i1 = x0 > z0 ? 1 : 0;
        int j1 = 1 - i1;
        double x1 = x0 - i1 + G2;
        double z1 = z0 - j1 + G2;
        double x2 = x0 - 1.0 + 2.0 * G2;
        double z2 = z0 - 1.0 + 2.0 * G2;
        double n = corner(i, j, x0, z0, salt)
                + corner(i + i1, j + j1, x1, z1, salt)
                + corner(i + 1, j + 1, x2, z2, salt);
        // Compact simplex has amplitude below 1; normalize to the half-open unit interval callers expect.
        return Math.clamp(0.5 + 35.0 * n, 0.0, 0.999999);
    }

    /** Two-octave fractal noise in the same {@code 0..<1} band as {@link #noise}. */
    public static double fbm(double x, double z, double cell, long salt) {
        // cell · 0.37 makes the second octave finer, and the salt offset decorrelates it. Both
        // parts are below 1 and the weights sum to 1, so the result is below 1 too.
        return noise(x, z, cell, salt) * 0.7 + noise(x, z, cell * 0.37, salt + 0x9E37L) * 0.3;
    }

    private static double corner(int i, int j, double x, double z, long salt) {
        // A contribution fades to zero at squared distance 0.5, so only nearby corners count;
        // raising t to the fourth power smooths that edge.
        double t = 0.5 - x * x - z * z;
        if (t <= 0.0) return 0.0;
        // The gradient angle comes from the low 16 bits of the corner hash.
        double angle = ValueNoise.unit(ValueNoise.hash(i, j, salt), 0) * Math.PI * 2.0;
        t *= t;
        return t * t * (Math.cos(angle) * x + Math.sin(angle) * z);
    }
}
