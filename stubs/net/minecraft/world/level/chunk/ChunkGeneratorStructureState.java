/* Plain stand-in for Minecraft's ChunkGeneratorStructureState: only the members this mod calls. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import org.jspecify.annotations.Nullable;

/**
 * Holds biome source, random state and seed; the two-argument constructor uses seed 0.
 */
public class ChunkGeneratorStructureState {
    public final BiomeSource biomeSource;
    private final @Nullable RandomState randomState;
    private final long seed;

    public ChunkGeneratorStructureState(BiomeSource biomeSource, @Nullable RandomState randomState) { this(biomeSource, randomState, 0L); }
    public ChunkGeneratorStructureState(BiomeSource biomeSource, @Nullable RandomState randomState, long seed) {
        this.biomeSource = biomeSource;
        this.randomState = randomState;
        this.seed = seed;
    }

    public @Nullable RandomState randomState() { return randomState; }
    public long getLevelSeed() { return seed; }
}
