/* Plain stand-in for Minecraft's NoiseBasedChunkGenerator: only the members this mod calls (the mod only tests for it). */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
}
