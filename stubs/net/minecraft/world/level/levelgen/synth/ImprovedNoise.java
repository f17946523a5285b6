/* Plain stand-in for Minecraft's ImprovedNoise: only the members this mod calls; no noise of Minecraft's own, every sample is 0. */
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public final class ImprovedNoise {
    public ImprovedNoise(RandomSource random) {
    }

    public double noise(double x, double y, double z) {
        return 0;
    }
}
