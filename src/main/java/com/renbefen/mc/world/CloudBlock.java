/*
 * Makes clouds see-through: light passes them undimmed, as through the canopy blocks, and the
 * faces between two cloud blocks are not drawn, so a layer shows only its outer surface. Everything
 * else (no suffocation, no spawns, no view blocking) comes from the registration's Properties.
 */
package com.renbefen.mc.world;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** A solid, see-through cloud. */
public class CloudBlock extends CanopyBlock {

    public CloudBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) {
        return adjacent.is(this);
    }
}
