/*
 * Keeps a world-saved map from deckbox id to the custom name last given at an anvil, and writes
 * that name back onto deckboxes that no longer show it. The map lives in the overworld's saved
 * data: CODEC loads and saves it, and get fetches it. remember writes to it and marks it dirty
 * only on a real change; restore reads it and sets the CUSTOM_NAME component. Three event handlers
 * drive this: anvil output is recorded, while dropped item entities and each player's inventory
 * every 40 ticks are restored. restore does nothing for an id that remember never saw.
 */
package com.renbefen.mc.deck;

import com.mojang.serialization.Codec;
import com.renbefen.mc.api.MTGBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.AnvilCraftEvent;

/**
 * A registry of custom names by deckbox id.
 *
 * <p>Names given at an anvil are saved here, so a deckbox whose CUSTOM_NAME
 * component has gone missing or changed can have its remembered name put back.
 */
@EventBusSubscriber(modid = "renbefen")
public final class DeckboxNames extends SavedData {

    /**
     * Saved as a flat string-to-string map; encoding copies the names into a new HashMap and
     * decoding goes through the private constructor.
     */
    private static final Codec<DeckboxNames> CODEC = Codec
            .unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(DeckboxNames::new, d -> new java.util.HashMap<>(d.names));

    /**
     * When nothing is saved yet, the no-argument constructor gives an empty registry.
     */
    public static final SavedDataType<DeckboxNames> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("renbefen", "deckbox_names"),
            DeckboxNames::new, CODEC);

    /**
     * Keys are deckbox UUIDs in toString form and values are the plain text of the name, so any
     * styling on the Component is not kept.
     */
    private final Map<String, String> names = new HashMap<>();

    public DeckboxNames() {}

    private DeckboxNames(Map<String, String> loaded) {
        this.names.putAll(loaded);
    }

    /**
     * Always reads the overworld's storage, so every dimension shares one registry;
     * computeIfAbsent creates it on first use.
     */
    public static DeckboxNames get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Records the deckbox's current custom name, if it has one. */
    public static void remember(MinecraftServer server, ItemStack deckbox) {
        if (!(MTGBridge.isDeckbox(deckbox) && deckbox.has(DataComponents.CUSTOM_NAME))) {
            return;
        }
        MTGBridge.deckboxId(deckbox).ifPresent(id -> {
            DeckboxNames d = get(server);
            String name = deckbox.get(DataComponents.CUSTOM_NAME).getString();
            // put returns the previous value, or null if there was none, so dirty is set for a new
            // or changed name; renaming "Elves" to "Elves" again leaves the data clean.
            if (!name.equals(d.names.put(id.toString(), name))) {
                d.setDirty();
            }
        });
    }

    /** Re-applies the remembered name if the stack does not carry it. Returns true if it did. */
    public static boolean restore(MinecraftServer server, ItemStack deckbox) {
        if (!MTGBridge.isDeckbox(deckbox)) {
            return false;
        }
        Optional<UUID> id = MTGBridge.deckboxId(deckbox);
        if (id.isEmpty()) {
            return false;
        }
        String name = get(server).names.get(id.get().toString());
        if (name == null) {
            return false;
        }
        Component current = deckbox.get(DataComponents.CUSTOM_NAME);
        // Only the text is compared, so a stack that already shows the name is left untouched and
        // false tells callers there is nothing to refresh.
        if (current != null && current.getString().equals(name)) {
            return false;
        }
        // Sets the stack's component in place as an unstyled literal.
        deckbox.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return true;
    }

    /** Restores the name of a deckbox entering the world as an item entity. */
    @SubscribeEvent
    static void onDrop(EntityJoinLevelEvent event) {
        // Server side only; restore has already changed the stack in place by the time setItem
        // runs.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof ItemEntity item
                && event.getLevel().getServer() != null
                && restore(event.getLevel().getServer(), item.getItem())) {
            // Hand the entity a fresh copy of the renamed stack.
            item.setItem(item.getItem().copy());
        }
    }

    /** Records the name a deckbox was given at an anvil. */
    @SubscribeEvent
    static void onAnvil(AnvilCraftEvent.Post event) {
        // Only server players trigger a save, and remember ignores output that is not a named
        // deckbox.
        if (event.getEntity() instanceof ServerPlayer sp) {
            remember(sp.level().getServer(), event.getOutput());
        }
    }

    /**
     * Fires every tick for every player but does work only when tickCount % 40 == 7, that is at
     * ticks 7, 47, 87 and so on; the result of restore is ignored here.
     */
    @SubscribeEvent
    static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        // Every 40 ticks, put back any names missing from the player's deckboxes.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 40 != 7) {
            return;
        }
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // restore returns early for any slot that is not a deckbox with a remembered name.
            restore(p.level().getServer(), inv.getItem(i));
        }
    }
}
