/* Small working replacement for the mtgcard mod's deck control block, written from this mod's calls: a block holding a DeckControlBlockEntity. */
package com.spider.mtgcard.deckcontrol;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DeckControlBlock extends Block implements EntityBlock {
    public DeckControlBlock(Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new DeckControlBlockEntity(pos, state); }
}
