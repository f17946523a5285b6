/* Plain stand-in for Minecraft's player Inventory: only the members this mod calls; 36 main slots, then feet, legs, chest, head and the offhand at 40. */
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final EquipmentSlot[] EQUIPMENT = { EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND };

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    private final ItemStack[] equipment = new ItemStack[EQUIPMENT.length];
    private int selected;

    public Inventory(Player player) { this.player = player; Arrays.fill(equipment, ItemStack.EMPTY); }

    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }
    public int getSelectedSlot() { return selected; }
    /** Selects a hotbar slot (0-8), as the player's scroll wheel or number keys do. */
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }
    static int slotOf(EquipmentSlot slot) { return 36 + Arrays.asList(EQUIPMENT).indexOf(slot); }

    @Override public int getContainerSize() { return items.size() + equipment.length; }
    @Override public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < items.size()) return items.get(slot);
        return slot >= items.size() && slot < getContainerSize() ? equipment[slot - items.size()] : ItemStack.EMPTY;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < items.size()) items.set(slot, stack); else equipment[slot - items.size()] = stack;
    }
    @Override public void setChanged() {}

    /** Each carried stack's inventoryTick, with the slot it is worn or held in (none for the rest of the inventory). */
    public void tick() {
        if (!(player.level() instanceof ServerLevel level)) return;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            EquipmentSlot slot = i == selected ? EquipmentSlot.MAINHAND : i < items.size() ? null : EQUIPMENT[i - items.size()];
            if (!stack.isEmpty()) stack.getItem().inventoryTick(stack, level, player, slot);
        }
    }

    /** Merges into matching stacks, then fills empty main slots; what fits leaves the given stack. Returns whether all of it fitted. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
                ItemStack here = items.get(i);
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                    if (move > 0) { here.grow(move); stack.shrink(move); }
                } else if (pass == 1 && here.isEmpty()) {
                    items.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
                }
            }
        }
        return stack.isEmpty();
    }
}
