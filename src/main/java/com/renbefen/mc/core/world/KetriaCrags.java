/*
 * Computes canyon height per column as the highest of three layers: a rolling noise floor, a rare
 * ridge band and hashed pinnacles on a 52-block grid. Pinnacles are looked up in warped
 * coordinates while floor and ridges use the raw ones, and both pinnacle and ridge return the
 * floor where they do not rise, so the floor is always a lower bound.
 */
package com.renbefen.mc.core.world;

/**
 * Ketria's Crags: a rolling canyon floor with hashed pinnacles and rare
 * ridged divides standing above it.
 */
public final class KetriaCrags {

    private KetriaCrags() {
    }

    /** Ordinary canyon floor height. */
    public static final int FLOOR_Y = 72;

    /** Upper bound for pinnacle crowns and ridge crests. */
    public static final int MAX_Y = 210;

    /** Coarse pinnacle grid: one possible pinnacle per cell. */
    public static final int CELL = 52;

    private static final long SALT = 7591919635045L;

    /** Surface y at a block: usually the floor, occasionally a pinnacle or ridge. */
    public static double height(int x, int z) {
        // The local floor rolls, with occasional raised swells.
        double floor = FLOOR_Y + (ValueNoise.noise(x, z, 64, SALT) - 0.5) * 10
                + Math.max(0, ValueNoise.noise(x, z, 19, SALT + 8) - 0.5) * 36;
        // Pinnacle placement is domain-warped so cliff silhouettes look broken.
        double wx = x + (ValueNoise.noise(x + 311, z, 23, SALT + 1) - 0.5) * 16;
        double wz = z + (ValueNoise.noise(x, z - 517, 23, SALT + 2) - 0.5) * 16;
        // Rare ridged divides above the floor.
        double h = Math.max(floor, ridge(x, z, floor));
        // Check the warped cell and its eight neighbours so no pinnacle is cut off.
        int ci = Math.floorDiv((int) Math.floor(wx), CELL);
        int cj = Math.floorDiv((int) Math.floor(wz), CELL);
        // A pinnacle center sits up to 15.6 blocks from its cell middle and reaches up to about
        // 38.75 blocks out, so it can cover columns of neighbouring cells.
        for (int di = -1; di <= 1; di++) {
            for (int dj = -1; dj <= 1; dj++) {
                h = Math.max(h, pinnacle(ci + di, cj + dj, wx, wz, floor));
            }
        }
        return h;
    }

    /** One sparse hashed pinnacle; about a third of them are spires, the rest flat-topped. */
    static double pinnacle(int i, int j, double wx, double wz, double floor) {
        long h = ValueNoise.hash(i, j, SALT + 3);
        // About 14% of cells get no pinnacle.
        if (ValueNoise.unit(h, 0) < 0.14) return floor;
        double px = i * CELL + CELL / 2.0 + (ValueNoise.unit(h, 1) - 0.5) * CELL * 0.6;
        double pz = j * CELL + CELL / 2.0 + (ValueNoise.unit(h, 2) - 0.5) * CELL * 0.6;
        double r = 15 + ValueNoise.unit(h, 3) * 16;
        double dx = wx - px, dz = wz - pz;
        double d = Math.hypot(dx, dz);
        // Cheap reject before the trigonometry and edge noise.
        if (d >= r * 1.25) return floor;
        // The angular edge keeps pinnacles from becoming clean cylinders.
        double a = Math.atan2(dz, dx);
        double edge = ValueNoise.noise(Math.cos(a) * r + i * 977, Math.sin(a) * r + j * 977, 5, SALT + 9);
        // The edge noise scales distance per direction, giving an irregular outline; t below 1 is
        // inside.
        double t = d * (0.82 + 0.36 * edge) / r;
        if (t >= 1) return floor;
        double top = 118 + ValueNoise.unit(ValueNoise.hash(i, j, SALT + 4), 0) * 86;
        boolean spire = ValueNoise.unit(ValueNoise.hash(i, j, SALT + 4), 1) < 0.34;
        // Spires fall off from the center while flat tops stay high then drop sharply, e.g. t =
        // 0.5 gives 1 − 0.5^5.5 ≈ 0.978 against 0.5^1.35 ≈ 0.39 for a spire.
        double profile = spire ? Math.pow(1 - t, 1.35) : 1 - Math.pow(t, 5.5);
        double crown = spire ? 0 : (ValueNoise.noise(wx, wz, 5, SALT + 5) - 0.5) * 6;
        return floor + (top - floor) * profile + crown;
    }

    /** A rare ridged divide; returns floor below the ridge threshold. */
    static double ridge(int x, int z, double floor) {
        double n = ValueNoise.noise(x, z, 150, SALT + 6) * 0.7 + ValueNoise.noise(x, z, 47, SALT + 7) * 0.3;
        // r peaks at 1 where n is 0.5; only values above 0.82 rise, e.g. r = 0.91 gives s = 0.5
        // and a rise of 16 blocks.
        double r = 1 - Math.abs(2 * n - 1);
        if (r < 0.82) return floor;
        double s = (r - 0.82) / 0.18;
        return floor + s * s * 64;
    }
}
