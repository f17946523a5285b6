/*
 * Places Orazca's honeycomb lances: four on the top disc of a terraced mesa, at the cardinal
 * points just inside the temple wall (clear of the great mesa's plaza), or, on a mesa too small to
 * terrace, a tall one at its centre with three short ones around it. A lance is a square column:
 * a plinth of half-width base, a shaft of half-width shaft, and a tip that narrows one block every
 * three levels.
 */
package com.renbefen.mc.world.planes;

import java.util.ArrayList;
import java.util.List;

/**
 * The lances that stand on Orazca's mesas.
 */
public final class OrazcaLances {

    private OrazcaLances() {
    }

    /** A lance whose lowest level is y, standing {@code height} levels tall. */
    public record Lance(int x, int z, int y, int height, int base, int shaft) {
        /** Chebyshev half-width at level k; it never grows with k and is 0 on the top level. */
        public int width(int k) {
            return Math.min(Math.max(shaft, base - k), (height - 1 - k) / 3);
        }
    }

    /** Four lances on the plan's top disc, taller on the great mesa. */
    public static List<Lance> onRings(OrazcaTiers.Plan p) {
        int r0 = p.rs()[0];
        int base = r0 >= 14 ? 2 : 1;
        // The footprint ends two blocks inside the top disc, off the temple wall; on the great
        // mesa (r0 26) it starts 20 blocks out, past the pavilion the garden keeps free.
        int reach = r0 - 2 - base;
        int height = OrazcaMesas.great(p.i(), p.j()) ? 26
                : 10 + (int) (OrazcaMesas.unit(OrazcaMesas.hash(p.i() * 11L, p.j() * 7L + 1), 0) * 10);
        List<Lance> lances = new ArrayList<>();
        for (int[] c : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
            lances.add(new Lance(p.cx() + c[0] * reach, p.cz() + c[1] * reach, p.ys()[0] + 1, height, base, 1));
        }
        return lances;
    }

    /** A lance at the mesa's centre and three shorter ones round it. */
    public static List<Lance> onMesa(int i, int j) {
        int x = OrazcaMesas.cx(i, j);
        int z = OrazcaMesas.cz(i, j);
        int y = OrazcaMesas.top(i, j);
        long h = OrazcaMesas.hash(i * 5L - 3, j * 9L + 2);
        int tall = 16 + (int) (OrazcaMesas.unit(h, 0) * 16);
        List<Lance> out = new ArrayList<>(List.of(new Lance(x, z, y, tall, 2, 1)));
        // The ring sits three blocks inside the flat top, turned by a hashed angle.
        double ring = OrazcaMesas.usableRadius(i, j) - 3;
        for (int k = 0; k < 3; k++) {
            double a = OrazcaMesas.unit(h, 1) * 2 * Math.PI + k * 2 * Math.PI / 3;
            out.add(new Lance(x + (int) Math.round(Math.cos(a) * ring), z + (int) Math.round(Math.sin(a) * ring),
                    y, tall / 2, 1, 0));
        }
        return out;
    }

    /** Whether (x, z) lies within margin blocks of a lance's footprint. */
    public static boolean under(List<Lance> lances, int x, int z, int margin) {
        for (Lance l : lances) {
            if (Math.max(Math.abs(x - l.x()), Math.abs(z - l.z())) <= l.base() + margin) {
                return true;
            }
        }
        return false;
    }
}
