/* Plain stand-in for Minecraft's ChunkGeneratorStructureState: only the members this mod calls. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import org.jspecify.annotations.Nullable;

public class ChunkGeneratorStructureState {
    public final BiomeSource biomeSource;
    private final @Nullable RandomState randomState;

    public ChunkGeneratorStructureState(BiomeSource biomeSource, @Nullable RandomState randomState) {
        this.biomeSource = biomeSource;
        this.randomState = randomState;
    }

    public @Nullable RandomState randomState() { return randomState; }
    public long getLevelSeed() { return 0L; }
}
