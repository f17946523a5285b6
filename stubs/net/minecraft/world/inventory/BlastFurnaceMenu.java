/* Plain stand-in for Minecraft's BlastFurnaceMenu: only the members this mod calls (it only tests for this type). */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class BlastFurnaceMenu extends AbstractContainerMenu {
    public BlastFurnaceMenu(int id) { super(null, id); }

    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
