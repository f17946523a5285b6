/*
 * Keeps players on whichever of the two planes the aurora names. current combines
 * Aurora.shadowmoor with the override flip. onServerTick polls that once a second and, on a
 * change, moves every non-dueling player off the old plane, while onChangedDimension redirects
 * anyone arriving on the wrong plane. Both go through move, which lands the player at the same X/Z
 * and tells them how many days remain until the next turn. wasShadowmoor is the only shared state.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.world.Aurora;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.world.PlaneGuard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The aurora decides which of Lorwyn and Shadowmoor is the current plane: when
 * it turns, everyone on the other one is carried over, keeping their X/Z.
 * Entering either plane while it is not the current one carries the player
 * likewise. Players in a duel are left where they are.
 */
@EventBusSubscriber(modid = "renbefen")
public final class AuroraFlip {

    private AuroraFlip() {}

    /** The plane the aurora currently names. */
    static ResourceKey<Level> current(long gameTime) {
        // The override inverts the aurora: with it set, a Shadowmoor aurora names Lorwyn.
        return Aurora.shadowmoor(gameTime) != EventOverrides.auroraFlipped()
                ? PlaneGuard.SHADOWMOOR
                : PlaneGuard.LORWYN;
    }

    /** Where the flip last landed, so only the transition itself moves anyone. */
    private static Boolean wasShadowmoor;

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        // All planes are judged by the overworld's game time.
        long time = server.overworld().getGameTime();
        boolean now = Aurora.shadowmoor(time) != EventOverrides.auroraFlipped();
        // The first check only records the state, so no one is moved merely because the server
        // started.
        if (wasShadowmoor == null) {
            wasShadowmoor = now;
        }
        if (now == wasShadowmoor) {
            return;
        }
        wasShadowmoor = now;
        // Turning to Shadowmoor empties Lorwyn, and the reverse.
        ServerLevel from = server.getLevel(now ? PlaneGuard.LORWYN : PlaneGuard.SHADOWMOOR);
        ServerLevel to = server.getLevel(now ? PlaneGuard.SHADOWMOOR : PlaneGuard.LORWYN);
        // If either plane's level is missing, the new state is still recorded but nobody is moved.
        if (from == null || to == null) {
            return;
        }
        // Copied because each teleport removes the player from from.players() while the loop runs.
        for (ServerPlayer p : List.copyOf(from.players())) {
            if (DuelManager.duelOf(p).isPresent()) {
                continue;
            }
            move(p, to, now);
        }
    }

    /** Carry a player to a safe surface on the other plane, at the same X/Z. */
    static void move(ServerPlayer p, ServerLevel to, boolean intoShadowmoor) {
        // Falls back to the destination's respawn position when no safe surface is found at this
        // X/Z.
        BlockPos safe = RenbefenCommands.findSafeSurface(to, p.getBlockX(), p.getBlockZ());
        if (safe == null) {
            safe = to.getRespawnData().pos();
        }
        p.teleport(new TeleportTransition(to, Vec3.atBottomCenterOf(safe), Vec3.ZERO,
                p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
        // the carry is no fall
        p.resetFallDistance();
        // Rounds up to whole days of 24000 ticks: 30000 ticks left gives 2, exactly 24000 gives 1.
        long days = (Aurora.untilTurn(to.getGameTime()) + Aurora.DAY - 1) / Aurora.DAY;
        p.sendSystemMessage(Component.translatable(intoShadowmoor
                ? "renbefen.aurora.to_shadowmoor"
                : "renbefen.aurora.to_lorwyn", days)
                .withStyle(intoShadowmoor ? ChatFormatting.DARK_PURPLE : ChatFormatting.GOLD));
    }

    /** Any way in lands you under the current aurora, never under the other's. */
    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        ResourceKey<Level> to = event.getTo();
        if (!to.equals(PlaneGuard.LORWYN) && !to.equals(PlaneGuard.SHADOWMOOR)) {
            return;
        }
        // The player's level is already the destination here, so its time decides the current
        // plane.
        ResourceKey<Level> now = current(p.level().getGameTime());
        if (to.equals(now)) {
            return;
        }
        ServerLevel there = p.level().getServer().getLevel(now);
        if (there != null) {
            // Queued on the server rather than run inside the event, so the move happens after the
            // current dimension change has finished.
            p.level().getServer().execute(() -> move(p, there,
                    now.equals(PlaneGuard.SHADOWMOOR)));
        }
    }
}
