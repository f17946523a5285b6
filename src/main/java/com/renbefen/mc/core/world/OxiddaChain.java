/*
 * Builds mountain height per column in stages: a ridged base ground, a plateau lift where warped
 * noise crosses PLATEAU, and stepped buttes from a 120-block hashed grid. Ridges and the plateau
 * field come from SimplexNoise, butte placement from ValueNoise hashes, and the result is the
 * highest of ground and any butte, capped at 205.
 */
package com.renbefen.mc.core.world;

/**
 * Oxidda's chain: ridged mountains, domain-warped plateaus and stepped buttes
 * rising from a base level at {@link #FLOOR_Y}, capped at {@link #MAX_Y}.
 */
public final class OxiddaChain {

    private OxiddaChain() {
    }

    /** Base ground level: ridges and butte tiers rise from here. */
    public static final int FLOOR_Y = 76;

    /** Height cap for all terrain. */
    public static final int MAX_Y = 205;

    /** Butte-grid cell side, in blocks. */
    static final int CELL = 120;

    /** Hash salt: {@value}. */
    private static final long SALT = 52040484001L;

    /** The ridge exponent: higher values keep troughs low and ridges sharp. */
    static final double RIDGE_POWER = 3.2;

    /** The plateau threshold: where the warped plateau noise crosses this
     * level, ground rises toward a flat-topped massif. */
    static final double PLATEAU = 0.62;

    /**
     * Surface y at a block: ridged ground, raised plateaus where the warped
     * plateau noise is high, and hashed stepped buttes, capped at {@link #MAX_Y}.
     */
    public static double height(int x, int z) {
        double n = SimplexNoise.fbm(x, z, 420.0, SALT);
        // Ridged noise: peaks where the fbm crosses its middle.
        double ridge = 1 - Math.abs(2 * n - 1);
        // The power 3.2 keeps most ground low: ridge 0.5 adds 66 × 0.109 ≈ 7 blocks, ridge 1 adds
        // the full 66.
        double ground = FLOOR_Y + 66 * Math.pow(ridge, RIDGE_POWER) + (SimplexNoise.noise(x, z, 40.0, SALT + 2) - 0.5) * 10;
        // Domain warp for plateau and butte placement.
        double wx = x + (SimplexNoise.noise(x, z, 31.0, SALT + 3) - 0.5) * 18
                + (SimplexNoise.noise(x, z, 140.0, SALT + 10) - 0.5) * 70;
        double wz = z + (SimplexNoise.noise(x, z, 31.0, SALT + 4) - 0.5) * 18
                + (SimplexNoise.noise(x, z, 140.0, SALT + 11) - 0.5) * 70;
        double p = SimplexNoise.noise(wx, wz, 260.0, SALT + 5);
        if (p > PLATEAU) {
            double top = 150 + (SimplexNoise.noise(x, z, 300.0, SALT + 6) - 0.5) * 36;
            // rise ramps from 0 at p = 0.62 to 1 at p = 0.67, and the max means a plateau top
            // below the ground never lowers it.
            double rise = Math.min(1.0, (p - PLATEAU) / 0.05);
            ground = Math.max(ground, ground + (top - ground) * smooth(rise));
        }
        double h = ground;
        // Butte centers sit up to 36 blocks from their cell middle and reach up to 31 × 1.3 + 5 ≈
        // 45 blocks, hence the 3×3 cell scan.
        int ci = Math.floorDiv((int) Math.floor(wx), CELL);
        int cj = Math.floorDiv((int) Math.floor(wz), CELL);
        for (int di = -1; di <= 1; di++) {
            for (int dj = -1; dj <= 1; dj++) {
                h = Math.max(h, butte(ci + di, cj + dj, wx, wz));
            }
        }
        return Math.min(MAX_Y, h);
    }

    /** Blend width of butte tier walls, in blocks. */
    static final double WALL = 5.0;

    /** A stepped butte per cell, hashed: each tier steps inward and upward.
     * NEGATIVE_INFINITY where no butte anchors or outside its reach. */
    static double butte(int i, int j, double wx, double wz) {
        long h = ValueNoise.hash(i, j, SALT + 7);
        // About 40% of cells hold a butte; the rest return negative infinity, which the max in
        // height ignores.
        if (ValueNoise.unit(h, 0) > 0.6) return Double.NEGATIVE_INFINITY;
        double px = i * CELL + CELL / 2.0 + (ValueNoise.unit(h, 1) - 0.5) * CELL * 0.6;
        double pz = j * CELL + CELL / 2.0 + (ValueNoise.unit(h, 2) - 0.5) * CELL * 0.6;
        double r = 15 + ValueNoise.unit(h, 3) * 16; // 15..31
        double dx = wx - px, dz = wz - pz;
        double d = Math.hypot(dx, dz);
        if (d >= r * 1.3 + WALL) return Double.NEGATIVE_INFINITY;
        double a = Math.atan2(dz, dx);
        // Staircase walls: each tier is narrower and higher than the one below,
        // blended over WALL blocks with a noisy edge.
        long t = ValueNoise.hash(i, j, SALT + 8);
        int tiers = 2 + (int) (ValueNoise.unit(t, 0) * 3); // 2..4 steps
        // The first tier climbs from 76 to 92 plus 18 to 34, so its top lies between 110 and 126;
        // each later tier starts from the previous top.
        double below = FLOOR_Y, top = 92;
        double best = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < tiers; k++) {
            top += 18 + ValueNoise.unit(k < 3 ? t : h, k < 3 ? k + 1 : 3) * 16; // 18..34
            // Each tier radius loses 24% of r, so the fourth tier spans 28% of r.
            double rk = r * (1 - 0.24 * k);
            double edge = SimplexNoise.noise(Math.cos(a) * rk + i * 977 + k * 131,
                    Math.sin(a) * rk + j * 977, 14.0, SALT + 9);
            // in is 1 where the noise-scaled distance is within rk and fades to 0 over WALL blocks
            // beyond it.
            double in = Math.clamp((rk - d * (0.85 + 0.3 * edge)) / WALL + 1, 0, 1);
            if (in > 0) best = Math.max(best, below + (top - below) * smooth(in));
            below = top;
        }
        // Negative infinity remains when no tier covers the point.
        return best;
    }

    /**
     * Unclamped smoothstep; both callers pass values already in [0,1].
     */
    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }
}
