/*
 * Registers the block entity types for the card shredder and printing press under "renbefen",
 * each tied to its single block from ModBlocks.
 */
package com.renbefen.mc.registry;

import com.renbefen.mc.crafting.CardShredderBlockEntity;
import com.renbefen.mc.crafting.PrintingPressBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    private ModBlockEntities() { }

    /**
     * The holders below resolve only after BLOCK_ENTITIES is registered on the mod bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "renbefen");

    /**
     * ModBlocks.CARD_SHREDDER is read inside the supplier, so the block holder must already be
     * registered when this type is built.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CardShredderBlockEntity>> CARD_SHREDDER =
            BLOCK_ENTITIES.register("card_shredder",
                    () -> new BlockEntityType<>(CardShredderBlockEntity::new,
                            ModBlocks.CARD_SHREDDER.get()));

    /**
     * Like CARD_SHREDDER, this type is valid only for ModBlocks.PRINTING_PRESS.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PrintingPressBlockEntity>> PRINTING_PRESS =
            BLOCK_ENTITIES.register("printing_press",
                    () -> new BlockEntityType<>(PrintingPressBlockEntity::new,
                            ModBlocks.PRINTING_PRESS.get()));
}
