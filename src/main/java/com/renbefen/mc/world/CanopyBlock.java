/*
 * Replaces Block's two light hooks with constants, so neither depends on the block state or on its
 * Properties.
 */
package com.renbefen.mc.world;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A block that lets skylight through without dampening any light. */
public class CanopyBlock extends Block {

    public CanopyBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    @Override
    protected int getLightDampening(BlockState state) {
        // Zero means light passing through keeps its level.
        return 0;
    }
}
