/*
 * Re-exports handles defined in the other registry classes and attaches every deferred register to
 * the mod event bus. The fields copy references, so each one is the identical holder, supplier or
 * map from its owning class. Reading one first runs that class's static setup, which, for example,
 * fills MANA_DUST before the reference is copied. register must be called once during mod setup,
 * before the registry events fire.
 */
package com.renbefen.mc.registry;

import com.renbefen.mc.core.progress.Spark;
import com.renbefen.mc.crafting.ScriptoriumBlock;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.duel.DuelingAltarBlock;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.progress.ManaShrineBlock;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Thin accessors + glue. Every registry definition lives in its owning file
 * ({@link ModBlocks}, {@link ModItems}, {@link ModEntities}, ...). This class only exposes
 * the well-known handles across subsystems and registers the deferred registers on the mod bus.
 */
public final class ModRegistries {

    private ModRegistries() {}

    // ---- Entities ----
    public static final DeferredHolder<EntityType<?>, EntityType<WanderingMage>> WANDERING_MAGE =
            ModEntities.WANDERING_MAGE;

    // ---- Attachments ----
    public static final Supplier<AttachmentType<Optional<DuelManager.Snapshot>>> DUEL_RETURN =
            ModAttachments.DUEL_RETURN;
    public static final Supplier<AttachmentType<Boolean>> STARTER_GIVEN = ModAttachments.STARTER_GIVEN;
    public static final Supplier<AttachmentType<Spark>> SPARK = ModAttachments.SPARK;
    public static final Supplier<AttachmentType<Map<String, Long>>> SHRINE_VISITS =
            ModAttachments.SHRINE_VISITS;
    /**
     * SHRINES is the very map held by ModBlocks, not a copy, so entries ModBlocks puts there
     * appear here too.
     */
    public static final Map<Spark.Color, DeferredBlock<ManaShrineBlock>> SHRINES = ModBlocks.SHRINES;

    public static final DeferredBlock<ScriptoriumBlock> SCRIPTORIUM = ModBlocks.SCRIPTORIUM;

    public static final DeferredBlock<DuelingAltarBlock> DUELING_ALTAR = ModBlocks.DUELING_ALTAR;

    public static final Map<String, DeferredItem<Item>> MANA_DUST = ModItems.MANA_DUST;

    /**
     * Each line hands one DeferredRegister to the bus. A register left out would never have its
     * entries registered, and get on its holders would then fail. Reaching each register also runs
     * its owning class's static initializer, which queues all that class's entries before the
     * events fire.
     */
    public static void register(IEventBus modBus) {
        ModDensityFunctions.DENSITY_TYPES.register(modBus);
        ModDensityFunctions.SURFACE_CONDITIONS.register(modBus);
        ModDensityFunctions.PLACEMENT_MODIFIERS.register(modBus);
        // Fluid types are attached alongside the fluids, whose Properties refer to the type
        // holders.
        ModFluids.FLUID_TYPES.register(modBus);
        ModFluids.FLUIDS.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModDataComponents.COMPONENTS.register(modBus);
        ModRecipes.SERIALIZERS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModFeatures.FEATURES.register(modBus);
        ModFeatures.CARVERS.register(modBus);
        ModStructures.STRUCTURE_TYPES.register(modBus);
        ModStructures.PLACEMENTS.register(modBus);
        ModStructures.PIECES.register(modBus);
        ModStructures.PROCESSORS.register(modBus);
        ModStructures.POOL_ELEMENTS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModLootModifiers.LOOT_MODIFIERS.register(modBus);
        ModLootFunctions.LOOT_FUNCTIONS.register(modBus);
        ModAttachments.ATTACHMENTS.register(modBus);
    }
}
