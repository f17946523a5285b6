/* Plain stand-in for Minecraft's AbstractContainerMenu: only the members this mod calls; it keeps its slots and the carried stack. */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final @Nullable MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public static int getRedstoneSignalFromBlockEntity(@Nullable BlockEntity be) {
        if (!(be instanceof Container c) || c.getContainerSize() == 0) return 0;
        float fill = 0;
        boolean any = false;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (s.isEmpty()) continue;
            fill += (float) s.getCount() / s.getMaxStackSize();
            any = true;
        }
        return (int) Math.floor(fill / c.getContainerSize() * 14) + (any ? 1 : 0);
    }

    public MenuType<?> getType() { return menuType; }
    protected Slot addSlot(Slot slot) { slots.add(slot); return slot; }
    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public void clicked(int slot, int button, ContainerInput input, Player player) {}
    public abstract ItemStack quickMoveStack(Player player, int slot);
    public abstract boolean stillValid(Player player);
    public void removed(Player player) {}
    public void sendAllDataToRemote() {}
}
