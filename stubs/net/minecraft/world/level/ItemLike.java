/* Plain stand-in for Minecraft's ItemLike: only the members this mod calls. */
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
