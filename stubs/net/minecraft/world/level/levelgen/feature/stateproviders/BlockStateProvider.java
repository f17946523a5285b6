/* Plain stand-in for Minecraft's BlockStateProvider: only the members this mod calls; it provides the one state it holds, read from the simple provider's form (the state under "state"). */
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateProvider {
    public static final Codec<BlockStateProvider> CODEC = BlockState.CODEC.fieldOf("state").codec()
            .xmap(BlockStateProvider::new, p -> p.state);

    private final BlockState state;

    public BlockStateProvider(BlockState state) {
        this.state = state;
    }

    public BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos) {
        return state;
    }
}
