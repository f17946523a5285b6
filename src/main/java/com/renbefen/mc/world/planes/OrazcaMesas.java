/*
 * The mesa field under Orazca, Ixalan's golden city: a rolling jungle floor with one flat-topped
 * mesa per cell of a 60-block lattice whose odd rows are shifted half a cell east, so each cell
 * touches six others. The cell holding the hub is the great mesa; its six neighbours are the
 * basin, a ring of low ground with no mesa, which together with it make the acropolis. Ordinary
 * mesas rise higher the nearer they stand to the hub. Every property of a cell comes from a hash
 * of its indices, so the density function and the structure pieces agree on it.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.core.world.ValueNoise;

/**
 * The Orazca mesa field: cells, their mesas, and the height of the ground.
 */
public final class OrazcaMesas {

    private OrazcaMesas() {
    }

    /** Cell pitch in blocks, along x and from row to row. */
    public static final int CELL = 60;

    /** The hub, where the great mesa stands, in block coordinates. */
    public static final int HUB_X = -800;
    public static final int HUB_Z = -225;

    /** Top of the great mesa: its three floors and the top disc bring the arch plaza to y 257. */
    public static final int GREAT_TOP = 221;

    /** Jungle floor height between the mesas. */
    public static final int FLOOR_Y = 72;

    private static final long SALT = 4_603_771_180_917L;

    /** The great mesa's cell: the one whose square holds the hub. */
    static final int GREAT_J = Math.floorDiv(HUB_Z, CELL);
    static final int GREAT_I = Math.floorDiv(HUB_X - (GREAT_J & 1) * CELL / 2, CELL);

    /** Lattice hash of two coordinates for this field; pair it with {@link #unit}. */
    public static long hash(long a, long b) {
        return ValueNoise.hash(a, b, SALT);
    }

    /** A 16-bit slot of a hash as a value in 0..1. */
    public static double unit(long h, int slot) {
        return ValueNoise.unit(h, slot);
    }

    /** Smooth value noise in 0..1 on an 8-block lattice; each salt gives an unrelated field. */
    public static double valueNoise(int x, int z, int salt) {
        return ValueNoise.noise(x, z, 8, SALT + salt);
    }

    public static boolean great(int i, int j) {
        return i == GREAT_I && j == GREAT_J;
    }

    /** The great mesa and the six cells around it. */
    public static boolean acropolis(int i, int j) {
        // Axial hex coordinates of the offset rows; the hex distance is at most 1.
        int dq = i - (j - (j & 1)) / 2 - (GREAT_I - (GREAT_J - (GREAT_J & 1)) / 2);
        int dr = j - GREAT_J;
        return Math.abs(dq) + Math.abs(dr) + Math.abs(dq + dr) <= 2;
    }

    /** The low ring around the great mesa: these cells hold no mesa. */
    public static boolean basin(int i, int j) {
        return acropolis(i, j) && !great(i, j);
    }

    /** Block x of the cell's mesa centre: the hub for the great mesa, else jittered by up to 8. */
    public static int cx(int i, int j) {
        return great(i, j) ? HUB_X
                : i * CELL + CELL / 2 + (j & 1) * CELL / 2 + (int) Math.round((unit(cell(i, j), 2) - 0.5) * 16);
    }

    public static int cz(int i, int j) {
        return great(i, j) ? HUB_Z : j * CELL + CELL / 2 + (int) Math.round((unit(cell(i, j), 3) - 0.5) * 16);
    }

    /**
     * Height of the mesa's flat top: the first free level above it. Ordinary tops lie within 12 of
     * 100 plus a lift of up to 90 that fades out over 900 blocks from the hub.
     */
    public static int top(int i, int j) {
        if (great(i, j)) {
            return GREAT_TOP;
        }
        double hub = Math.hypot(cx(i, j) - HUB_X, cz(i, j) - HUB_Z);
        return (int) Math.round(100 + 90 * Math.max(0, 1 - hub / 900) + (unit(cell(i, j), 1) - 0.5) * 24);
    }

    /**
     * Radius of the part of the top that is flat in every direction. The rim wanders between the
     * nominal radius divided by 1.18 and by 0.82, so this is the nominal radius over 1.18: 5.1 to
     * 27.1 for ordinary mesas, 37.3 for the great one.
     */
    public static double usableRadius(int i, int j) {
        return radius(i, j) / 1.18;
    }

    /** Surface height at a block: the jungle floor, or the highest mesa standing over it. */
    public static double height(int x, int z) {
        double floor = FLOOR_Y + (ValueNoise.noise(x, z, 48, SALT + 1) - 0.5) * 8;
        double h = floor;
        // A mesa reaches at most 1.41 times its radius from its centre (62 blocks for the great
        // one), so the cells around the column's own cell cover every mesa over it.
        int j0 = Math.floorDiv(z, CELL);
        for (int j = j0 - 1; j <= j0 + 1; j++) {
            int i0 = Math.floorDiv(x - (j & 1) * CELL / 2, CELL);
            for (int i = i0 - 1; i <= i0 + 1; i++) {
                if (!basin(i, j)) {
                    h = Math.max(h, mesa(i, j, x, z, floor));
                }
            }
        }
        return h;
    }

    /** One mesa: a flat top inside a noisy rim, then a cliff that eases into a talus. */
    static double mesa(int i, int j, int x, int z, double floor) {
        double r = radius(i, j);
        double dx = x - cx(i, j);
        double dz = z - cz(i, j);
        double d = Math.hypot(dx, dz);
        if (d >= r * 1.41) {
            return floor;
        }
        // The rim noise is sampled on a circle of the mesa's radius, so it depends on the bearing
        // alone; t below 1 is on the top, and the talus ends at t 1.15, at most 1.41 radii out.
        double a = Math.atan2(dz, dx);
        double edge = ValueNoise.noise(Math.cos(a) * r + i * 977, Math.sin(a) * r + j * 977, 7, SALT + 2);
        double t = d * (0.82 + 0.36 * edge) / r;
        double s = (t - 1) / 0.15;
        int top = top(i, j);
        return s <= 0 ? top : s >= 1 ? floor : floor + (top - floor) * (1 - s) * (1 - s);
    }

    /** Nominal radius: 44 for the great mesa, else 6 to 32. */
    private static double radius(int i, int j) {
        return great(i, j) ? 44 : 6 + unit(cell(i, j), 0) * 26;
    }

    private static long cell(int i, int j) {
        return ValueNoise.hash(i, j, SALT + 3);
    }
}
