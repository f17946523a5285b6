/* Small working replacement for the mtgcard mod's life point block, written from this mod's calls: a block holding a LifePointBlockEntity. */
package com.spider.mtgcard.life;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LifePointBlock extends Block implements EntityBlock {
    public LifePointBlock(Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new LifePointBlockEntity(pos, state); }
}
