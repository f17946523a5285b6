/* Plain stand-in for Minecraft's Container: only the members this mod calls. */
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
}
