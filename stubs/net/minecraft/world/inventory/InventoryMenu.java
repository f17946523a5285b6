/* Plain stand-in for Minecraft's InventoryMenu (a player's own menu): only the members this mod calls. Its slots are the inventory's, the hotbar below the rest, and a quick move moves a stack between the two. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, i, 8 + i % 9 * 18, i < 9 ? 142 : 66 + i / 9 * 18));
    }

    @Override public ItemStack quickMoveStack(Player player, int slot) { return slot < 9 ? quickMove(slot, 9, 36, false) : quickMove(slot, 0, 9, false); }
    @Override public boolean stillValid(Player player) { return true; }
}
