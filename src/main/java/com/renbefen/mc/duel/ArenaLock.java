/*
 * Cancels the interactions of a player whose active duel is run by the rules engine. Every handler
 * runs at HIGHEST priority and goes through block, which cancels the event and shows an overlay
 * hint. There are two exceptions: a sneaking bare-hand interaction with a table card passes
 * through, and attacks on table cards inside any arena are always cancelled.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.api.MTGBridge;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * While a player is in a duel run by the rules engine, cancels their block, item, entity and
 * attack interactions and their block breaking and placing, with an overlay hint.
 */
@EventBusSubscriber(modid = "renbefen")
public final class ArenaLock {
    private ArenaLock() {}

    public static boolean locked(Player player) {
        // Client-side players are not ServerPlayer, so this is always false on the client.
        return player instanceof ServerPlayer sp
            && DuelManager.duelOf(sp).map(d -> d.rulesEngine()).orElse(false);
    }

    private static void block(Player player, ICancellableEvent event) {
        if (!locked(player)) return;
        event.setCanceled(true);
        // Throttles the hint to ticks divisible by 10. On other ticks the event is still
        // cancelled, just without the message.
        if (player.tickCount % 10 == 0) {
            player.sendOverlayMessage(Component.translatable("renbefen.duel.table_locked")
                .withStyle(ChatFormatting.YELLOW));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseBlock(PlayerInteractEvent.RightClickBlock e) { block(e.getEntity(), e); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onHitBlock(PlayerInteractEvent.LeftClickBlock e) { block(e.getEntity(), e); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseItem(PlayerInteractEvent.RightClickItem e) { block(e.getEntity(), e); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseEntity(PlayerInteractEvent.EntityInteract e) {
        // a bare-hand shift interaction with a table card is the one that passes through
        if (e.getEntity().isShiftKeyDown() && e.getItemStack().isEmpty()
                && MTGBridge.isTableCard(e.getTarget())) {
            return;
        }
        block(e.getEntity(), e);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onAttack(AttackEntityEvent e) {
        // table cards inside a duel arena are never hit, locked or not
        if (e.getEntity().level().isClientSide()) return;
        if (MTGBridge.isTableCard(e.getTarget()) && DuelManager.inAnyArena(e.getTarget())) {
            e.setCanceled(true);
            return;
        }
        block(e.getEntity(), e);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onBreak(BreakBlockEvent e) { block(e.getPlayer(), e); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onPlace(BlockEvent.EntityPlaceEvent e) {
        Entity placer = e.getEntity();
        // Non-player placers are never blocked.
        if (placer instanceof Player p) block(p, e);
    }
}
