/*
 * Mod entry point: the constructor, handed the mod event bus, registers the server and client
 * config specs, the registries and creative tabs, then adds listeners for entity attributes, spawn
 * placements and the config lifecycle. The config listeners keep DeckValidator's ban switch in
 * step with the server's duel_bans value.
 */
package com.renbefen.mc;

import com.mojang.logging.LogUtils;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.CreativeTabs;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.planes.PhyrexiaSpawns;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.slf4j.Logger;

@Mod(RenbefenMod.MOD_ID)
public final class RenbefenMod {

    public static final String MOD_ID = "renbefen";
    public static final Logger LOGGER = LogUtils.getLogger();

    public RenbefenMod(IEventBus modBus, ModContainer container) {
        // SERVER and CLIENT types keep the two specs in separate files, so client presentation
        // settings never mix with server rules.
        container.registerConfig(ModConfig.Type.SERVER, RenbefenConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, RenbefenClientConfig.SPEC);

        // Runs before the listeners below, which call ModRegistries.WANDERING_MAGE.get().
        ModRegistries.register(modBus);
        CreativeTabs.register(modBus);

        modBus.addListener(RenbefenMod::onAttributes);
        modBus.addListener(RenbefenMod::onSpawnPlacements);
        // Lowest priority, so it runs after the other spawn placement listeners.
        modBus.addListener(EventPriority.LOWEST, PhyrexiaSpawns::onSpawnPlacements);
        // Push the ban-list setting whenever the server config loads or reloads, and back to the
        // default when it unloads; guarded by spec, since these events also fire for the client config.
        modBus.addListener((ModConfigEvent.Loading e) -> configured(e.getConfig()));
        modBus.addListener((ModConfigEvent.Reloading e) -> configured(e.getConfig()));
        modBus.addListener((ModConfigEvent.Unloading e) -> {
            if (e.getConfig().getSpec() == RenbefenConfig.SPEC) {
                DeckValidator.bans(true);
            }
        });
    }

    /**
     * Shared by the Loading and Reloading listeners, so a config edit picked up at runtime reaches
     * DeckValidator just as the first load does.
     */
    private static void configured(ModConfig config) {
        if (config.getSpec() == RenbefenConfig.SPEC) {
            DeckValidator.bans(RenbefenConfig.DUEL_BANS.get());
        }
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        // Ties WanderingMage's attribute set to its registered entity type, so a mage spawns with
        // its attributes.
        event.put(ModRegistries.WANDERING_MAGE.get(), WanderingMage.createAttributes().build());
    }

    /** Mages, sniffers and bees spawn on the ground. */
    private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for the mage; it spawns on the ground
        // at the top block surface with leaves ignored, under the usual mob spawn rules.
        event.register(ModRegistries.WANDERING_MAGE.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Sniffers and bees get the same REPLACE ground placement, checked with the vanilla animal
        // spawn rules.
        for (EntityType<? extends Animal> type : List.of(EntityTypes.SNIFFER, EntityTypes.BEE)) {
            event.register(type, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Animal::checkAnimalSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        }
    }
}
