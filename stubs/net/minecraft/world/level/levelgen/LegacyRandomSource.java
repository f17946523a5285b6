/* Plain stand-in for Minecraft's LegacyRandomSource: only the members this mod calls; a seeded java.util.Random. */
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

/**
 * No check for concurrent use from two threads, unlike Minecraft's, which throws.
 */
public class LegacyRandomSource implements RandomSource {
    private final Random random;

    public LegacyRandomSource(long seed) {
        this.random = new Random(seed);
    }

    @Override
    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return random.nextLong();
    }

    @Override
    public float nextFloat() {
        return random.nextFloat();
    }

    @Override
    public double nextDouble() {
        return random.nextDouble();
    }

    @Override
    public boolean nextBoolean() {
        return random.nextBoolean();
    }
}
