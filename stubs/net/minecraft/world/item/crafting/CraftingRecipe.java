/* Plain stand-in for Minecraft's CraftingRecipe: what the host's crafting table asks of a recipe, the mod's CustomRecipe or a shapeless recipe its data names. */
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface CraftingRecipe {
    boolean matches(CraftingInput input, Level level);
    ItemStack assemble(CraftingInput input);
    NonNullList<ItemStack> getRemainingItems(CraftingInput input);
}
