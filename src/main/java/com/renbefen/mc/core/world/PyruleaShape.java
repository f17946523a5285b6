/*
 * Builds terrain for a space closed by a lower and an upper surface. Floor and ceiling each add
 * three weighted 2D Perlin octaves to a fixed depth. Density turns those heights plus a 3D Perlin
 * lump into a clamped solidity value. Gravity and reversed split the space at MID. Every method is
 * a pure function of its arguments, so call order never matters.
 */
package com.renbefen.mc.core.world;

/**
 * The shape of Pyrulea's two solid surfaces: a FLOOR below and a CEILING above,
 * each a seeded lateral Perlin field so neither is a level plane. Everything here
 * is deterministic and static; the two fields use distinct seeds so floor and
 * ceiling don't mirror.
 */
public final class PyruleaShape {

    /** Total height of the space; the ceiling is measured down from here. */
    public static final int TOP = 192;
    /** Height that splits the floor half from the ceiling half. */
    public static final int MID = 96;
    /** Distance from {@link #MID} over which gravity ramps from zero to full strength. */
    public static final int BAND = 24;
    /** Minimum gravity scale near {@link #MID} so floating cannot stall there. */
    public static final double WEAKEST = 0.15;

    /** Base depth of each surface, measured from its own side. */
    static final double GROUND = 26;
    /** Amplitude of the lateral undulation around the base level. */
    static final double RELIEF = 12;

    private PyruleaShape() {}

    /** Floor height at this column: {@link #GROUND} plus lateral relief. */
    public static double floor(int x, int z) {
        // With relief near −1..1, the floor lies around 14 to 38.
        return GROUND + RELIEF * relief(x, z, 149);
    }

    /**
     * Ceiling height at this column: {@link #GROUND} plus lateral relief, measured down from {@link #TOP}.
     * Its own seed (151) so floor and ceiling undulate independently.
     */
    public static double ceiling(int x, int z) {
        // The ceiling likewise lies around 154 to 178, and a higher relief value lowers it.
        return TOP - (GROUND + RELIEF * relief(x, z, 151));
    }

    /**
     * Gravity scale at a height: full strength beyond {@link #BAND} of {@link #MID}, tapering to
     * {@link #WEAKEST} near it, with the sign flipping at {@link #MID}.
     */
    public static double gravity(double y) {
        // Distance to MID measured in BANDs and clamped to ±1: y = 90 gives 0.25, and y = 40 gives
        // 2.33, which clamps to 1.
        double k = Math.clamp((MID - y) / BAND, -1, 1);
        if (Math.abs(k) < WEAKEST) {
            // Near MID the scale is forced to ±WEAKEST: y = 95 gives 0.042, which is raised to
            // 0.15. y = 96 gives 0, counts as below MID and becomes 0.15. y = 97 becomes −0.15.
            k = y <= MID ? WEAKEST : -WEAKEST;
        }
        return k;
    }

    /** Whether a height is above {@link #MID}, flipping local "up". Derived, never stored. */
    public static boolean reversed(double y) {
        return y > MID;
    }

    /** Layered Perlin noise: broad undulations plus fine lumps. {@code seed} offsets the lattice so floor/ceiling differ. */
    static double relief(int x, int z, int seed) {
        // The weights sum to 1.0, so the sum keeps the range of a single perlin call; the seed
        // offsets give each octave its own lattice.
        return 0.62 * perlin(x / 170.0, z / 170.0, seed)
                + 0.28 * perlin(x / 55.0, z / 55.0, seed + 7)
                + 0.10 * perlin(x / 17.0, z / 17.0, seed + 13);
    }

    /**
     * Terrain density at a block: signed distance into the floor (and optionally the ceiling) in units of
     * three blocks, warped by 3D Perlin lumps and clamped to {@code -1..1}. Positive is solid.
     *
     * @param withCeiling whether the ceiling surface counts as solid too
     */
    public static double density(int x, int y, int z, boolean withCeiling) {
        double lump = 0.45 * perlin3(x / 9.0, y / 6.0, z / 9.0, 5);
        // Dividing by 3 makes the value reach ±1 three blocks from the surface: floor 30 and y =
        // 27 give 1 + lump.
        double ground = (floor(x, z) - y) / 3.0 + lump;
        if (!withCeiling) return Math.clamp(ground, -1, 1);
        // The ceiling term grows as y climbs past the ceiling. Taking the larger term makes a
        // block solid when it is inside either surface.
        return Math.clamp(Math.max(ground, (y - ceiling(x, z)) / 3.0 + lump), -1, 1);
    }

    /** Which of the two surfaces a block belongs to. */
    public enum Part { FLOOR, CEILING }

    /** The part a block belongs to, from its height alone: up to {@link #MID} is FLOOR, above is CEILING. */
    public static Part part(int x, int y, int z) {
        return y <= MID ? Part.FLOOR : Part.CEILING;
    }

    // --- Perlin gradient noise -------------------------------------------

    static double perlin(double x, double z, int seed) {
        // Math.floor instead of a cast keeps negative inputs in the right cell: x = −0.3 gives x0
        // = −1 and fx = 0.7.
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        double u = fade(fx), v = fade(fz);
        double n00 = grad(x0, z0, seed, fx, fz);
        double n10 = grad(x0 + 1, z0, seed, fx - 1, fz);
        double n01 = grad(x0, z0 + 1, seed, fx, fz - 1);
        double n11 = grad(x0 + 1, z0 + 1, seed, fx - 1, fz - 1);
        // Each corner's gradient is dotted with the offset from that corner, and the results are
        // blended by faded weights; the factor 1.4 widens the output toward −1..1.
        return 1.4 * lerp(v, lerp(u, n00, n10), lerp(u, n01, n11));
    }

    static double perlin3(double x, double y, double z, int seed) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = x - x0, fy = y - y0, fz = z - z0;
        double u = fade(fx), v = fade(fy), w = fade(fz);
        double low = 0, high = 0;
        for (int yy = 0; yy <= 1; yy++) {
            double n00 = grad3(x0, y0 + yy, z0, seed, fx, fy - yy, fz);
            double n10 = grad3(x0 + 1, y0 + yy, z0, seed, fx - 1, fy - yy, fz);
            double n01 = grad3(x0, y0 + yy, z0 + 1, seed, fx, fy - yy, fz - 1);
            double n11 = grad3(x0 + 1, y0 + yy, z0 + 1, seed, fx - 1, fy - yy, fz - 1);
            double layer = lerp(w, lerp(u, n00, n10), lerp(u, n01, n11));
            if (yy == 0) low = layer; else high = layer;
        }
        return 1.2 * lerp(v, low, high);
    }

    private static double fade(double t) {
        // 6t⁵ − 15t⁴ + 10t³ has zero slope and zero curvature at 0 and 1, so blends stay smooth
        // across cell borders.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** Gradient direction hashed at an integer lattice point, dotted with the fractional offset. */
    private static double grad(int x, int z, int seed, double dx, double dz) {
        // lattice returns −1..1, so adding 1 and multiplying by π gives an angle from 0 to 2π.
        double a = (lattice(x, z, seed) + 1) * Math.PI; // unit direction at a random angle
        return Math.cos(a) * dx + Math.sin(a) * dz;
    }

    /**
     * y is folded into both hash arguments. Mapping −1..1 onto 0..12 gives exactly 12 when lattice
     * returns 1, and floorMod wraps that to case 0, keeping the index in 0..11.
     */
    private static double grad3(int x, int y, int z, int seed, double dx, double dy, double dz) {
        // pick one of the twelve edge gradients of a cube
        int h = Math.floorMod((int) ((lattice(x * 31 + y, z * 17 - y, seed) * 0.5 + 0.5) * 12), 12);
        return switch (h) {
            case 0 -> dx + dy; case 1 -> -dx + dy; case 2 -> dx - dy; case 3 -> -dx - dy;
            case 4 -> dx + dz; case 5 -> -dx + dz; case 6 -> dx - dz; case 7 -> -dx - dz;
            case 8 -> dy + dz; case 9 -> -dy + dz; case 10 -> dy - dz; default -> -dy - dz;
        };
    }

    /** Integer hash of the lattice cell, mapped to {@code -1..1}. The seed mixes in so each field has its own layout. */
    static double lattice(int x, int z, int seed) {
        long n = x * 374761393L + z * 668265263L + seed * 974711L + 1442695040888963407L;
        n = (n ^ (n >>> 13)) * 1274126177L;
        n ^= n >>> 16;
        // The low 24 bits are scaled to 0..1 and then to −1..1, inclusive at both ends.
        return ((n & 0xFFFFFFL) / (double) 0xFFFFFF) * 2 - 1;
    }
}
