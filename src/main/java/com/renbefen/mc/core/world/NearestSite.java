/*
 * Returns the chunk of the site closest to a given chunk by squared Euclidean chunk distance, as a
 * new array for the winner.
 */
package com.renbefen.mc.core.world;

import java.util.List;

/**
 * The nearest of a set of sites, measured in chunks.
 *
 * <p>Distances compare in chunks, not blocks.
 *
 * <p>Pure and Minecraft-free.
 */
public final class NearestSite {

    private NearestSite() {}

    /**
     * The chunk of the position nearest (chunkX,chunkZ), or null for no sites.
     *
     * @param positions sites as [x, z] block coordinates
     */
    public static int[] chunkOf(List<List<Integer>> positions, int chunkX, int chunkZ) {
        int[] best = null;
        long bestDist = Long.MAX_VALUE;
        for (List<Integer> p : positions) {
            // floorDiv maps block −1 to chunk −1 where plain division gives 0; each entry needs at
            // least two values.
            int cx = Math.floorDiv(p.get(0), 16); // block→chunk, floor for negatives
            int cz = Math.floorDiv(p.get(1), 16);
            long dx = cx - chunkX, dz = cz - chunkZ;
            long d = dx * dx + dz * dz; // squared: it's a comparison, never shown
            // Strict < keeps the earliest site on ties.
            if (d < bestDist) {
                bestDist = d;
                best = new int[] {cx, cz};
            }
        }
        return best;
    }
}
