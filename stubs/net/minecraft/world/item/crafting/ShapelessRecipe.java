/* Plain stand-in for Minecraft's ShapelessRecipe (minecraft:crafting_shapeless), which the mod's data names: ingredients given as item ids, each matched by one stack of the grid in any order, and a result. Its recipes are not sent to clients. */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    public static final MapCodec<ShapelessRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.listOf().fieldOf("ingredients").forGetter(r -> r.ingredients),
            ItemStack.CODEC.fieldOf("result").forGetter(r -> r.result)).apply(i, ShapelessRecipe::new));
    public static final RecipeSerializer<ShapelessRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, null);

    private final List<Identifier> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(List<Identifier> ingredients, ItemStack result) { this.ingredients = List.copyOf(ingredients); this.result = result; }

    @Override public boolean matches(CraftingInput input, Level level) {
        List<Identifier> left = new ArrayList<>(ingredients);
        for (int i = 0; i < input.size(); i++) {
            if (!input.getItem(i).isEmpty() && !left.remove(BuiltInRegistries.ITEM.getKey(input.getItem(i).getItem()))) return false;
        }
        return left.isEmpty();
    }

    @Override public ItemStack assemble(CraftingInput input) { return result.copy(); }

    @Override public NonNullList<ItemStack> getRemainingItems(CraftingInput input) { return NonNullList.withSize(input.size(), ItemStack.EMPTY); }
}
