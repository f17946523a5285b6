/*
 * Plans the terraces Orazca builds on a mesa: a top disc and one to three rings around it, each
 * ring a storey lower than the one inside, the outermost on the mesa's top; a flight of stairs per
 * ring climbs to the floor above. It also picks the floors a bridge joins between two plans, and
 * splits the ground between neighbouring mesas, nearest centre first. Plans depend only on the
 * cell, so every chunk and every start computes the same one.
 */
package com.renbefen.mc.world.planes;

/**
 * Terrace plans of the Orazca mesas and the links between them.
 */
public final class OrazcaTiers {

    private OrazcaTiers() {
    }

    /** Rise from one floor to the next. */
    public static final int STOREY = 12;

    /** Mesas whose flat top is narrower than this get no terraces. */
    static final double MIN_USABLE = 11;

    /**
     * Floors indexed from 0, the top disc, outward and downward: {@code ys} are the floor
     * surfaces and {@code rs} the outer radii, one more of each than there are rings, and
     * {@code stairs} the bearing (radians) at which the flight up from each ring starts.
     */
    public record Plan(int i, int j, int cx, int cz, int[] ys, int[] rs, double[] stairs) {
        public int floors() {
            return ys.length - 1;
        }

        public int outer() {
            return rs[floors()];
        }
    }

    /**
     * The plan of mesa (i, j), or null for a basin cell or a top too small to terrace. The great
     * mesa gets a 26-block top disc and three 6-block rings; ordinary mesas reach 3 blocks past
     * their flat top with up to three 7-block rings, as many as leave a top disc of at least 7.
     */
    public static Plan plan(int i, int j) {
        double usable = OrazcaMesas.usableRadius(i, j);
        if (OrazcaMesas.basin(i, j) || usable < MIN_USABLE) {
            return null;
        }
        boolean great = OrazcaMesas.great(i, j);
        int outer = great ? 44 : (int) usable + 3;
        int width = great ? 6 : 7;
        int n = great ? 3 : Math.clamp((outer - 7) / width, 1, 3);
        int[] ys = new int[n + 1];
        int[] rs = new int[n + 1];
        double[] stairs = new double[n];
        long h = OrazcaMesas.hash(i * 13L + 5, j * 19L - 7);
        for (int k = 0; k <= n; k++) {
            ys[k] = OrazcaMesas.top(i, j) + (n - k) * STOREY;
            rs[k] = outer - (n - k) * width;
            if (k < n) {
                stairs[k] = OrazcaMesas.unit(h, k) * 2 * Math.PI;
            }
        }
        return new Plan(i, j, OrazcaMesas.cx(i, j), OrazcaMesas.cz(i, j), ys, rs, stairs);
    }

    /**
     * The bridge between two plans: {floor of a, floor of b, then x, z, y of the landing on a and
     * of the landing on b}, or null when no pair of rings allows one. Each landing lies one block
     * inside its ring's rim on the line between the centres, with the rim short of the halfway
     * point where the two mesas' ground meets. Of the pairs whose rise is at most half the
     * span, the one with the smallest rise wins, outer rings first on a tie.
     */
    public static int[] link(Plan a, Plan b) {
        double dx = b.cx() - a.cx();
        double dz = b.cz() - a.cz();
        double d = Math.hypot(dx, dz);
        int[] best = null;
        for (int fa = a.floors(); fa >= 1; fa--) {
            for (int fb = b.floors(); fb >= 1; fb--) {
                int ra = a.rs()[fa] - 1;
                int rb = b.rs()[fb] - 1;
                int rise = Math.abs(a.ys()[fa] - b.ys()[fb]);
                if (Math.max(ra, rb) + 2 > d / 2 || rise * 2 > d - ra - rb
                        || (best != null && rise >= Math.abs(best[4] - best[7]))) {
                    continue;
                }
                best = new int[]{fa, fb,
                        a.cx() + (int) Math.round(dx / d * ra), a.cz() + (int) Math.round(dz / d * ra), a.ys()[fa],
                        b.cx() - (int) Math.round(dx / d * rb), b.cz() - (int) Math.round(dz / d * rb), b.ys()[fb]};
            }
        }
        return best;
    }

    /**
     * Whether column (x, z) belongs to mesa (i, j): no other mesa within two cells has its centre
     * more than {@code margin} blocks nearer. With margin 0 every column has one owner: on an
     * exact tie the lower cell, by i then j, keeps it.
     */
    public static boolean owner(int x, int z, int i, int j, int margin) {
        double own = Math.hypot(x - OrazcaMesas.cx(i, j), z - OrazcaMesas.cz(i, j));
        for (int k = i - 2; k <= i + 2; k++) {
            for (int l = j - 2; l <= j + 2; l++) {
                if ((k == i && l == j) || OrazcaMesas.basin(k, l)) {
                    continue;
                }
                double other = Math.hypot(x - OrazcaMesas.cx(k, l), z - OrazcaMesas.cz(k, l)) + margin;
                if (other < own || other == own && (k < i || k == i && l < j)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Steps in a flight: two half-block steps per block it climbs to the floor above. */
    public static int stairLength(int flight, int[] ys) {
        return 2 * (ys[flight - 1] - ys[flight]);
    }

    /** Radius along which a flight's length is measured: the middle of its three-block band. */
    public static double stairMiddle(int flight, int[] rs) {
        return rs[flight - 1] + 2.0;
    }
}
