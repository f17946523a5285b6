/*
 * Provides a 64-bit coordinate hash and, built on it, bilinear value noise whose lattice values
 * come from the hash's top 53 bits. SimplexNoise reuses hash and unit.
 */
package com.renbefen.mc.core.world;

/**
 * Seeded 2D value noise on an integer lattice, plus the lattice hash it is built on.
 * Deterministic in {@code (x, z)}.
 */
public final class ValueNoise {
    private ValueNoise() {}

    /** Stateless lattice hash (splitmix64 finalizer): the value at {@code (i, j)} is fixed by the seed. */
    public static long hash(long i, long j, long seed) {
        long h = i * 0x9E3779B97F4A7C15L ^ j * 0xC2B2AE3D27D4EB4FL ^ seed;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /** A 16-bit channel of a hash as a unit value (0..1), for thresholding or coloring. */
    public static double unit(long h, int channel) {
        // Channel 0 takes bits 0..15 and channel 1 takes bits 16..31. The result is at most
        // 65535/65536 and never reaches 1.
        return ((h >>> (16 * channel)) & 0xFFFF) / 65536.0;
    }

    /**
     * Smooth value noise at {@code (x, z)}: bilinear interpolation (smoothstep weights) of lattice values one
     * {@code cell} apart. Returns 0..1.
     */
    public static double noise(double x, double z, int cell, long seed) {
        int gx = (int) Math.floor(x / cell), gz = (int) Math.floor(z / cell);
        // Flooring keeps negative coordinates in the lower cell: x = −3 with cell 10 gives gx = −1
        // and fx = 0.7, which smoothstep turns into 0.784.
        double fx = x / cell - gx, fz = z / cell - gz;
        fx = fx * fx * (3 - 2 * fx); // smoothstep
        fz = fz * fz * (3 - 2 * fz);
        double a = lattice(gx, gz, seed), b = lattice(gx + 1, gz, seed);
        double c = lattice(gx, gz + 1, seed), d = lattice(gx + 1, gz + 1, seed);
        // The weights sum to 1, so the result stays within the range of the lattice values.
        return (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
    }

    /**
     * The top 53 bits fill a double's mantissa exactly, giving values in 0..<1.
     */
    private static double lattice(int gx, int gz, long seed) { return (hash(gx, gz, seed) >>> 11) / (double) (1L << 53); }
}
