/* Plain stand-in for Minecraft's ChestMenu: only the members this mod calls; it lays out the container's rows, then the player's inventory; a quick move moves a stack from one part to the other. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        this.rows = rows;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, (i + 9) % 36, 8 + i % 9 * 18, 32 + rows * 18 + i / 9 * 18 + (i >= 27 ? 4 : 0)));
    }

    @Override public ItemStack quickMoveStack(Player player, int slot) {
        return slot < rows * 9 ? quickMove(slot, rows * 9, slots.size(), true) : quickMove(slot, 0, rows * 9, false);
    }
    @Override public boolean stillValid(Player player) { return true; }
}
