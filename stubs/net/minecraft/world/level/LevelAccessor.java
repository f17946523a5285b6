/* Plain stand-in for Minecraft's LevelAccessor: only the members this mod calls. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import org.jspecify.annotations.Nullable;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    RandomSource getRandom();
    @Nullable MinecraftServer getServer();
    boolean addFreshEntity(Entity entity);
    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);
    /**
     * Does nothing here, unlike Minecraft, where it schedules a tick at the position.
     */
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
    default void scheduleTick(BlockPos pos, Block block, int delay) {}
}
