/* Plain stand-in for Minecraft's LevelChunk: only the members this mod calls. A view of a level's chunk, with the block entities it held when asked for. */
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos, Map<BlockPos, BlockEntity> blockEntities) { super(pos, level, blockEntities); }
}
