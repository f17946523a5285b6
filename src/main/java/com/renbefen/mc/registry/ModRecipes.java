/*
 * Registers the silk playmat recipe's serializer, so a recipe file can name renbefen:silk_playmat;
 * ModRegistries attaches this register to the mod bus.
 */
package com.renbefen.mc.registry;

import com.renbefen.mc.crafting.PlaymatRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom recipe serializers. */
public final class ModRecipes {

    private ModRecipes() {}

    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "renbefen");

    /** The very serializer PlaymatRecipe.getSerializer() returns: card plus wool carpet into a silk playmat. */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<PlaymatRecipe>> SILK_PLAYMAT =
            SERIALIZERS.register("silk_playmat", () -> PlaymatRecipe.SERIALIZER);
}
