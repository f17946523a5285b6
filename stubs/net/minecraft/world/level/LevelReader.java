/* Plain stand-in for Minecraft's LevelReader: only the members this mod calls. */
package net.minecraft.world.level;

import java.util.HashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    int getHeight(Heightmap.Types type, int x, int z);
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    Holder<Biome> getBiome(BlockPos pos);
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    /**
     * Always 63 here, unlike Minecraft, where each dimension's generator settings give it.
     */
    default int getSeaLevel() { return 63; }
    default ChunkAccess getChunk(BlockPos pos) { return new ChunkAccess(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), this, new HashMap<>()); }
    RegistryAccess registryAccess();
    boolean isClientSide();
}
