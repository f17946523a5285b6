/* Plain stand-in for Minecraft's Slot: only the members this mod calls; it reads and writes its container. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    public final int index;
    public final int x, y;

    public Slot(Container container, int index, int x, int y) { this.container = container; this.index = index; this.x = x; this.y = y; }

    public ItemStack getItem() { return container.getItem(index); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public void set(ItemStack stack) { container.setItem(index, stack); container.setChanged(); }
}
