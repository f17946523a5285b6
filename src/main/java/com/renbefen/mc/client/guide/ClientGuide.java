/*
 * Routes two client inputs to the guide book: using a held Guide Book on whatever the crosshair
 * hits, and pressing the lookup key over an inventory slot. Both paths load the book, turn the
 * target into a registry id string, ask the book for an entry, and cancel the input and open
 * GuideBookScreen only when one exists. init must be given the mod bus, where the key mapping and
 * the almanac handler register; the two input listeners go on the game bus.
 */
package com.renbefen.mc.client.guide;

import com.mojang.blaze3d.platform.InputConstants;
import com.renbefen.mc.client.duel.ClientDuel;
import com.renbefen.mc.core.guide.GuideBook;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.net.GuidePayloads;
import com.renbefen.mc.registry.ModItems;

import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * The guide book's reactions to the world. Use a Guide Book on an entity or a block and the book
 * opens to the matching entry (a named Wandering Mage opens its boss page); press the lookup key
 * (<b>L</b>) over an item slot in an inventory and the book opens to that item's entry. Also
 * receives the almanac payload for the book.
 */
public final class ClientGuide {
    private ClientGuide() {}

    /**
     * Limited to the GUI conflict context, so it is only expected to clash with keys that act
     * while a screen is open; it is registered in init and matched in onScreenKey.
     */
    static final KeyMapping LOOKUP = new KeyMapping("key.renbefen.lookup",
            KeyConflictContext.GUI, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_L, ClientDuel.CATEGORY);

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(LOOKUP));
        // enqueueWork hands the almanac JSON to GuideBookScreen on the client's main thread rather
        // than the network thread.
        modBus.addListener((RegisterClientPayloadHandlersEvent e) -> e.register(GuidePayloads.Almanac.TYPE, (almanac, ctx) ->
                ctx.enqueueWork(() -> GuideBookScreen.almanac(almanac.json()))));
        NeoForge.EVENT_BUS.addListener(ClientGuide::onUse);
        NeoForge.EVENT_BUS.addListener(ClientGuide::onScreenKey);
    }

    /** Use the book on an entity or block to land on its entry — or, for a named mage, its boss page. */
    private static void onUse(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.getInstance();
        // Only the use-item input counts, and only with a player and level present, since both are
        // dereferenced below.
        if (!e.isUseItem() || mc.player == null || mc.level == null) return;
        if (!mc.player.getItemInHand(e.getHand()).is(ModItems.GUIDE_BOOK.get())) return;
        HitResult hit = mc.hitResult;
        if (hit == null) return;
        GuideBook book = GuideBookScreen.load();
        // Entity hits go through entityEntry; block hits look up the block's registry id as a
        // namespace:path string; misses and any other hit type give no entry.
        Optional<GuideBook.Entry> entry = switch (hit.getType()) {
            case ENTITY -> entityEntry(book, ((EntityHitResult) hit).getEntity());
            case BLOCK -> book.entryFor(BuiltInRegistries.BLOCK.getKey(
                    mc.level.getBlockState(((BlockHitResult) hit).getBlockPos()).getBlock()).toString());
            default -> Optional.empty();
        };
        if (entry.isEmpty()) return;          // an empty tap passes through to the block underneath
        // Cancelling stops the normal use action, and the swing is turned off so opening the book
        // plays no hand animation.
        e.setCanceled(true);
        e.setSwingHand(false);
        GuideBookScreen.openAt(entry.get().id(), null);
    }

    /** A named Wandering Mage is a boss: match the boss sheet's entry by title before the type. */
    static Optional<GuideBook.Entry> entityEntry(GuideBook book, Entity entity) {
        // Only named mages try the boss titles; a name matching none falls through to the entity
        // type's id, the same lookup as any other entity.
        if (entity instanceof WanderingMage && entity.getCustomName() != null) {
            String name = entity.getCustomName().getString();
            var boss = book.inCategory("bosses").stream()
                    .filter(b -> b.title().equals(name)).findFirst();
            if (boss.isPresent()) return boss;
        }
        return book.entryFor(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
    }

    /** With the pointer hovering a filled slot, the book opens to that item — search boxes are spared
     * so L stays typable. */
    private static void onScreenKey(ScreenEvent.KeyPressed.Pre e) {
        if (!(e.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        // The focus check comes first, so a key typed into a search box is never taken as a
        // lookup, even when it is the lookup key.
        if (typing(screen) || !LOOKUP.matches(e.getKeyEvent())) return;
        Slot slot = screen.getHoveredSlot();
        if (slot == null || !slot.hasItem()) return;
        String cardId = BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()).toString();
        GuideBook book = GuideBookScreen.load();
        // Only a found entry cancels the keypress; an item without an entry leaves the key to the
        // screen as usual.
        book.entryFor(cardId).ifPresent(entry -> {
            e.setCanceled(true);
            GuideBookScreen.openAt(entry.id(), screen);  // back returns to the screen the key was hit on
        });
    }

    /** True while any visible text box in the screen holds keyboard focus. */
    private static boolean typing(AbstractContainerScreen<?> screen) {
        // Only direct children of the screen are checked, and a box counts only if it is both
        // visible and focused.
        for (var child : screen.children())
            if (child instanceof EditBox box && box.isVisible() && box.isFocused()) return true;
        return false;
    }
}
