/*
 * Computes a continuous dune height for any block column with no world or seed input: coordinates
 * are rotated into a wind frame, a phase-warped periodic wave is shaped by smoothstep ramps, and
 * two broad noise fields scale it. All noise comes from a fixed integer hash, so a column always
 * gets the same height.
 */
package com.renbefen.mc.core.world;

/**
 * Keld's dune sea. Continuous height, not stacked steps: every dune is a
 * crescent wave stepped along the wind, bent by noise across it. Each wave has
 * a short incline and a long slip-face. Pure and Minecraft-free.
 */
public final class Dunes {

    private Dunes() {
    }

    /** The desert floor: dunes rise from here. */
    public static final int FLOOR = 66;

    /** Maximum crest height above the floor. */
    public static final int MAX_CREST = 24;

    /** Wave length along the wind, blocks. */
    static final double WAVELENGTH = 120;

    /** Back-slope fraction of each wave: short incline, long slip-face. */
    static final double BACK = 0.62;

    /** The dune sea's wind — every long feature (ridges, troughs) aligns to it. */
    private static final double WIND = Math.toRadians(-14);
    private static final double COS = Math.cos(WIND), SIN = Math.sin(WIND);

    /**
     * Height (block units) at column x/z. Coordinates step along the wind
     * {@code u} and across it {@code v}; the wave runs along {@code u} and is
     * warped by noise on {@code v}, so each ridge line bends sideways. One
     * continuous function of x/z: no steps at chunk borders.
     *
     * <p>Two further fields scale the wave: a size field gives some tracts
     * larger dunes than others, and a trough field leaves flatter sand between
     * ranges.
     */
    public static double height(int x, int z) {
        double u = x * COS + z * SIN;
        double v = -x * SIN + z * COS;
        double warp = 0.55 * noise(v / 420, 3.1) + 0.25 * noise(v / 130 + u / 900, 7.7);
        // frac is the position within the current wave, in [0,1); the warp shifts the phase, so a
        // ridge line wanders as v changes.
        double p = u / WAVELENGTH + warp, frac = p - Math.floor(p);
        // The wave climbs 0 to 1 over the first 62% of each period and falls back over the last
        // 38%, e.g. frac 0.31 gives smooth(0.5) = 0.5 and frac 0.81 gives 1 − smooth(0.5) = 0.5.
        double wave = frac < BACK
                ? smooth(frac / BACK)
                : 1 - smooth((frac - BACK) / (1 - BACK));
        // Dominant size: broad tracts of this field carry the largest dunes.
        double size = 0.35 + 0.65 * Math.clamp(0.5 + 0.7 * noise(x / 1100.0, z / 1100.0 + 11.3), 0, 1);
        // Trough: ranges rise from sand floors between them; the field is
        // stretched along the wind.
        double gaps = 0.75 + 0.6 * noise(u / 260 + 5.0, v / 340);
        // Raw gaps spans 0.15 to 1.35, so the clamp flattens the upper part to full height; with
        // size in 0.35 to 1 the result stays in [66, 90].
        gaps = Math.clamp(gaps, 0, 1);
        return FLOOR + MAX_CREST * size * gaps * wave;
    }

    /**
     * Cubic smoothstep with zero slope at 0 and 1, so the rising and falling ramps meet at crest
     * and trough without a kink.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Smooth value noise in [-1,1] — deterministic integer hash, no seeds. */
    static double noise(double x, double y) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        // Fading the fractions before the bilinear blend hides the lattice grid.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        double a = lattice(x0, y0), b = lattice(x0 + 1, y0);
        double c = lattice(x0, y0 + 1), d = lattice(x0 + 1, y0 + 1);
        return a + (b - a) * fx + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fy;
    }

    private static double lattice(int x, int y) {
        long n = x * 374761393L + y * 668265263L + 1442695040888963407L;
        n = (n ^ (n >>> 13)) * 1274126177L;
        n = n ^ (n >>> 16);
        // Keeps the low 24 bits of the mixed hash and maps 0..16777215 onto [-1,1].
        return (n & 0xFFFFFFL) / 16777215.0 * 2 - 1;
    }
}
