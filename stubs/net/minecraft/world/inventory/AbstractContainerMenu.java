/* Plain stand-in for Minecraft's AbstractContainerMenu: only the members this mod calls; it keeps its slots and the carried stack, and a click on a slot picks up, places or quick-moves its items. */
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

    /**
     * A click on a slot, as the client's screen hands it on: a quick move moves the slot's stack by quickMoveStack as long as
     * it moves; a pickup takes the slot's stack (button 1: half of it) when nothing is carried, else places what is carried
     * (button 1: one of it) or adds it to the same item there, or swaps it with another item.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (input == ContainerInput.QUICK_MOVE) {
            for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(moved, slot.getItem()); )
                moved = quickMoveStack(player, slotId);
        } else if (input != ContainerInput.PICKUP) {
            return;
        } else if (carried.isEmpty()) {
            carried = here.split(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
            slot.set(here.isEmpty() ? ItemStack.EMPTY : here);
        } else if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried)) {
            int move = Math.min(button == 0 ? carried.getCount() : 1, carried.getMaxStackSize() - here.getCount());
            ItemStack placed = here.isEmpty() ? carried.copyWithCount(0) : here;
            placed.grow(move);
            carried.shrink(move);
            slot.set(placed);
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
        } else {
            slot.set(carried);
            carried = here;
        }
    }

    /**
     * Moves a slot's stack into the slots [from, to), from the last when reversed: into those that hold the same item first, then
     * into empty ones. Returns what the slot held before, or empty when none of it moved.
     */
    ItemStack quickMove(int slotId, int from, int to, boolean reversed) {
        ItemStack stack = slots.get(slotId).getItem(), before = stack.copy();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = reversed ? to - 1 : from; i >= from && i < to && !stack.isEmpty(); i += reversed ? -1 : 1) {
                ItemStack there = slots.get(i).getItem();
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                    int move = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                    there.grow(move);
                    stack.shrink(move);
                    slots.get(i).set(there);
                } else if (pass == 1 && there.isEmpty()) slots.get(i).set(stack.split(stack.getCount()));
            }
        }
        if (stack.getCount() == before.getCount()) return ItemStack.EMPTY;
        slots.get(slotId).set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }

    public abstract ItemStack quickMoveStack(Player player, int slot);
    public abstract boolean stillValid(Player player);

    /** The menu closes: what the player carried goes back into their inventory, or at their feet. */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.getInventory().add(carried)) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }
    public void sendAllDataToRemote() {}
}
