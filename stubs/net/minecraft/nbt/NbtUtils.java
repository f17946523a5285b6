/* Plain stand-in for Minecraft's NbtUtils: only the members this mod calls; block states go through their own codec. */
package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag writeBlockState(BlockState state) {
        return (CompoundTag) BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).result().orElseGet(CompoundTag::new);
    }

    /** The saved state, or air when the tag names no known block. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        return BlockState.CODEC.parse(NbtOps.INSTANCE, tag).result().orElseGet(Blocks.AIR::defaultBlockState);
    }
}
