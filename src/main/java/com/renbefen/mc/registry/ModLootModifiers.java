/*
 * Registers three global loot modifier codecs in one deferred register under the "renbefen"
 * namespace, each holder supplying a modifier class's static CODEC lazily. The entries only exist
 * once LOOT_MODIFIERS is registered with the mod event bus.
 */
package com.renbefen.mc.registry;

import com.mojang.serialization.MapCodec;
import com.renbefen.mc.booster.SetBoosterLootModifier;
import com.renbefen.mc.loot.CardDropModifier;
import com.renbefen.mc.loot.SecretLairLootModifier;

import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Holds only static registry entries, so the private constructor keeps it from being instantiated.
 */
public final class ModLootModifiers {
    private ModLootModifiers() {}

    /**
     * Entries here are codecs, not modifiers; a global loot modifier JSON names one in its "type"
     * field, e.g. "renbefen:card_drop".
     */
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "renbefen");

    /**
     * A loot modifier JSON selects this codec with "type": "renbefen:set_boosters".
     */
    public static final DeferredHolder<
            MapCodec<? extends IGlobalLootModifier>,
            MapCodec<SetBoosterLootModifier>> SET_BOOSTERS =
            LOOT_MODIFIERS.register("set_boosters", () -> SetBoosterLootModifier.CODEC);

    /**
     * Selected by "renbefen:card_drop".
     */
    public static final DeferredHolder<
            MapCodec<? extends IGlobalLootModifier>,
            MapCodec<CardDropModifier>> CARD_DROP =
            LOOT_MODIFIERS.register("card_drop", () -> CardDropModifier.CODEC);

    /**
     * Selected by "renbefen:secret_lair".
     */
    public static final DeferredHolder<
            MapCodec<? extends IGlobalLootModifier>,
            MapCodec<SecretLairLootModifier>> SECRET_LAIR =
            LOOT_MODIFIERS.register("secret_lair", () -> SecretLairLootModifier.CODEC);
}
