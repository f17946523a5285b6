/* Plain stand-in for Minecraft's CustomRecipe: only the members this mod calls. */
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class CustomRecipe implements CraftingRecipe {
    public abstract boolean matches(CraftingInput input, Level level);
    public abstract ItemStack assemble(CraftingInput input);
    public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();

    /**
     * Leaves every slot empty; Minecraft returns crafting remainders, like buckets.
     */
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }
}
