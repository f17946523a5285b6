/* Plain stand-in for Minecraft's BlockItem: only the members this mod and the other stand-ins call; it keeps its block. */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; }

    public Block getBlock() { return block; }
}
