/* Plain stand-in for Minecraft's ContainerHelper: only the members this mod calls. */
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ContainerHelper {
    public static void saveAllItems(ValueOutput out, NonNullList<ItemStack> items) {}
    public static void loadAllItems(ValueInput in, NonNullList<ItemStack> items) {}
}
