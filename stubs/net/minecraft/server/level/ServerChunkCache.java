/* Plain stand-in for Minecraft's ServerChunkCache: only the members this mod calls. It hands on the level's generator. */
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import org.jspecify.annotations.Nullable;

public class ServerChunkCache {
    private final ChunkGenerator generator;
    /**
     * Minecraft's cache always has a RandomState, while this stub accepts null here.
     */
    private final @Nullable RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;

    public ServerChunkCache(ChunkGenerator generator, @Nullable RandomState randomState, long seed) {
        this.generator = generator;
        this.randomState = randomState;
        this.generatorState = new ChunkGeneratorStructureState(generator.getBiomeSource(), randomState, seed);
    }

    public ChunkGenerator getGenerator() { return generator; }
    public @Nullable RandomState randomState() { return randomState; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
}
