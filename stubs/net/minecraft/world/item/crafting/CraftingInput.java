/* Plain stand-in for Minecraft's CraftingInput: only the members this mod calls; it keeps the grid's stacks. */
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput {
    private final List<ItemStack> items;

    private CraftingInput(List<ItemStack> items) { this.items = List.copyOf(items); }

    public static CraftingInput of(int width, int height, List<ItemStack> items) { return new CraftingInput(items); }

    public int size() { return items.size(); }
    public ItemStack getItem(int index) { return items.get(index); }
    public int ingredientCount() { return (int) items.stream().filter(s -> !s.isEmpty()).count(); }
}
