/*
 * Checks every right-click with an item and cancels a booster open when the player has fewer free
 * main inventory slots than a pack yields. A message explains the shortfall. Creative players are
 * never blocked.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.api.MTGBridge;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Stops a booster from being opened without room for its cards; creative players skip the check. */
@EventBusSubscriber(modid = "renbefen")
public final class PackRoom {

    private PackRoom() {}

    /** A booster yields this many cards; this many free slots are what opening one needs. */
    static final int PACK_CARDS = 15;

    @SubscribeEvent
    static void onUse(PlayerInteractEvent.RightClickItem e) {

        // Items that MTGBridge does not treat as boosters are left alone.
        if (!MTGBridge.isBooster(e.getItemStack())) return;
        Player p = e.getEntity();
        int free = freeSlots(p);
        // Worked example: with 10 free slots, 10 is below 15, so a survival player is blocked and
        // told 15 are needed and 10 are free.
        if (free >= PACK_CARDS || p.isCreative()) return;
        // Cancelling with FAIL stops the use on both sides.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.FAIL);
        // The event fires on client and server, so the message is sent only from the server to
        // avoid showing it twice.
        if (!p.level().isClientSide()) p.sendOverlayMessage(Component.translatable("renbefen.pack.no_room", PACK_CARDS, free).withStyle(ChatFormatting.YELLOW));
    }

    /** Counts empty non-equipment slots only. */
    static int freeSlots(Player p) {

        int free = 0;
        // Only fully empty slots count; a partly filled stack does not, even if cards could merge
        // into it.
        for (int i = 0; i < p.getInventory().getNonEquipmentItems().size(); i++) if (p.getInventory().getNonEquipmentItems().get(i).isEmpty()) free++;
        return free;
    }
}
