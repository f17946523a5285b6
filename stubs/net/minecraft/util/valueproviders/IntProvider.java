/* Plain stand-in for Minecraft's IntProvider: only the members this mod calls; a uniform draw between two bounds. */
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class IntProvider {
    final int min, max;

    IntProvider(int min, int max) { this.min = min; this.max = max; }

    public int sample(RandomSource random) { return min + random.nextInt(max - min + 1); }
}
