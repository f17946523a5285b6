/*
 * Tar's slow walking and weak jumps, and the ban on spawns, come from the Properties its
 * registration sets; the block adds nothing of its own.
 */
package com.renbefen.mc.world;

import net.minecraft.world.level.block.Block;

/** Sticky tar ground. */
public class TarBlock extends Block {

    public TarBlock(Properties properties) {
        super(properties);
    }
}
