/*
 * Turns a closed ring of ground heights into wall-top heights. Each sample is first smoothed
 * against its neighbours and lifted by the wall height. Low spots are then raised until the
 * skyline never drops more than one block between adjacent samples. An empty ring yields an empty
 * array.
 */
package com.renbefen.mc.core.world;

/**
 * A wall skyline around a closed ring of ground samples.
 */
public final class WallProfile {
    /** Samples on either side in the smoothing window. */
    public static final int SMOOTH = 6;

    private WallProfile() {}

    /** One top-surface Y per perimeter sample. */
    public static int[] of(int[] ground, int height) {
        int sampleCount = ground.length;
        int[] top = new int[sampleCount];
        for (int p = 0; p < sampleCount; p++) {
            double sum = 0;
            for (int k = -SMOOTH; k <= SMOOTH; k++) {
                // The window wraps around the ring and averages 13 samples, counting some more
                // than once on short rings. The floor term guarantees, for example, at least 3
                // blocks over the sample's own ground when height is 5.
                sum += ground[Math.floorMod(p + k, sampleCount)];
            }
            // Smoothed ground plus height, but never less than half the height over the sample's own ground.
            top[p] = Math.max((int) Math.round(sum / (2 * SMOOTH + 1)) + height,
                    ground[p] + (height + 1) / 2);
        }
        // Raise samples until no neighbour on the ring is more than one block higher, walking both directions.
        boolean rising = true;
        // Repeats until a full round raises nothing. Values only rise, so the loop ends.
        while (rising) {
            rising = false;
            for (int pass = 0; pass < 2; pass++) {
                for (int k = 0; k < 2 * sampleCount; k++) {
                    // Pass 0 walks forward and compares each sample with the previous one; pass 1
                    // walks backward and compares with the next. Going around twice lets a raise
                    // spread past the wrap point, so tops of 10 then 4 become 10 then 9.
                    int p = pass == 0 ? k % sampleCount : Math.floorMod(-k, sampleCount);
                    int inward = pass == 0 ? Math.floorMod(p - 1, sampleCount) : (p + 1) % sampleCount;
                    if (top[p] < top[inward] - 1) {
                        top[p] = top[inward] - 1;
                        rising = true;
                    }
                }
            }
        }
        return top;
    }
}
