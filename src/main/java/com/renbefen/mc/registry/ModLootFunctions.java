/*
 * Registers the set_card loot function type, so loot tables can name renbefen:set_card and have
 * it decoded with SetCardFunction's codec; ModRegistries attaches this register to the mod bus.
 */
package com.renbefen.mc.registry;

import com.mojang.serialization.MapCodec;
import com.renbefen.mc.loot.SetCardFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom loot-table functions. */
public final class ModLootFunctions {

    private ModLootFunctions() {}

    public static final DeferredRegister<MapCodec<? extends LootItemFunction>> LOOT_FUNCTIONS =
            DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, "renbefen");

    /**
     * The supplier returns the existing static CODEC, so the registry entry is that same codec
     * object.
     */
    public static final DeferredHolder<MapCodec<? extends LootItemFunction>, MapCodec<SetCardFunction>>
            SET_CARD = LOOT_FUNCTIONS.register("set_card", () -> SetCardFunction.CODEC);
}
