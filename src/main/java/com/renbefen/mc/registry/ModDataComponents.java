/*
 * Registers the mod's item data components under "renbefen". Each one pairs a codec, which saves
 * the value with the item stack, with a stream codec, which sends it to clients.
 */
package com.renbefen.mc.registry;

import com.mojang.serialization.Codec;
import com.renbefen.mc.item.PlaymatDesign;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.ItemStackTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Data components carried by the mod's items. */
public final class ModDataComponents {
    private ModDataComponents() {
    }

    /**
     * Component types are created when this register fires, so each holder's value is available
     * only after that.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "renbefen");

    /**
     * Holds an ItemStackTemplate, saved and synced with that class's own codec and stream codec
     * rather than a primitive one like the components below.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemStackTemplate>> FORGED_FROM =
            COMPONENTS.registerComponentType("forged_from", b -> b
                    .persistent(ItemStackTemplate.CODEC)
                    .networkSynchronized(ItemStackTemplate.STREAM_CODEC));

    /** The design a playmat carries. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<PlaymatDesign>> PLAYMAT =
            COMPONENTS.registerComponentType("playmat", b -> b
                    .persistent(PlaymatDesign.CODEC)
                    .networkSynchronized(PlaymatDesign.STREAM_CODEC));

    /** Remaining charges. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CHARGES =
            COMPONENTS.registerComponentType("charges", b -> b
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /** The time at which the item untaps. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> UNTAPS_AT =
            COMPONENTS.registerComponentType("untaps_at", b -> b
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG));
}
