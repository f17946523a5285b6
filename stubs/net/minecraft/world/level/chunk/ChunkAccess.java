/* Plain stand-in for Minecraft's ChunkAccess: only the members this mod calls. */
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Keeps a chunk's position, height accessor and block-entity map, as passed in.
 */
public class ChunkAccess {
    public final LevelHeightAccessor levelHeightAccessor;
    protected final ChunkPos chunkPos;
    protected final Map<BlockPos, BlockEntity> blockEntities;

    public ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor, Map<BlockPos, BlockEntity> blockEntities) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heightAccessor;
        this.blockEntities = blockEntities;
    }

    public ChunkPos getPos() { return chunkPos; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
}
