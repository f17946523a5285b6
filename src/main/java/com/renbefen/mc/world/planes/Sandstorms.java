/*
 * Tracks whether a sandstorm is blowing over Rabiah and tells players in that plane when a storm
 * is near, when it starts and when it ends. It also tells clients whether a storm is blowing. A
 * per-player tick counts the seconds each exposed player spends lost. It warns them at ten and
 * twenty seconds, and at thirty it carries them either to their respawn point or to a random safe
 * surface spot in Rabiah. Both tick handlers share the static blowing and warned flags and the
 * LOST map. Login and dimension changes resend the storm state, so a client never keeps an
 * out-of-date value.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.world.Sandstorm;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.net.SandstormPayload;
import com.renbefen.mc.progress.Missions;
import com.renbefen.mc.world.PlaneGuard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Rabiah's sandstorms: announces them, tells clients when one is blowing, and carries
 * off players who stay lost in one for too long.
 */
@EventBusSubscriber(modid = "renbefen")
public final class Sandstorms {
    private Sandstorms() {}

    /** Seconds each player has been lost in the current storm. */
    private static final Map<UUID, Integer> LOST = new ConcurrentHashMap<>();

    /** Whether a traveller would rather be cast abroad at random than carried home. */
    private static final String PREFER_RANDOM = "renbefen_sandstorm_random";

    /**
     * Last storm state seen by the server tick; each new reading is compared with it to spot a
     * start or an end, and sync reads it for clients.
     */
    private static boolean blowing;
    /**
     * Set once the gathering warning has gone out, and cleared on every start or end, so each calm
     * spell gives at most one warning.
     */
    private static boolean warned;

    /** Whether a sandstorm is raging over Rabiah now. */
    public static boolean blowing() {
        return blowing;
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        ServerLevel rabiah = server.getLevel(PlaneGuard.RABIAH);
        // Runs only on every 20th server tick, once a second at normal speed; if Rabiah isn't
        // loaded nothing runs and blowing keeps its last value.
        if (rabiah == null || server.getTickCount() % 20 != 0) return;
        long time = rabiah.getGameTime();
        // An event override can force a storm even when the schedule says calm.
        boolean now = Sandstorm.blowing(time) || EventOverrides.forced("sandstorm", time);
        long until = Sandstorm.untilNext(time);
        // Example: no storm and untilNext is 980, so warned becomes true and the warning goes out
        // once; later seconds skip it until the next start or end.
        if (!now && until <= 1000 && !warned) {
            warned = true;
            tellAll(rabiah, Component.translatable("renbefen.sandstorm.gathering").withStyle(ChatFormatting.GOLD));
        }
        // Only a change of state goes further; a steady storm or calm returns here.
        if (now == blowing) return;
        blowing = now;
        warned = false;
        // Every player's lost count starts again from zero when a storm starts or ends.
        LOST.clear();
        tellAll(rabiah, Component.translatable(now ? "renbefen.sandstorm.rises" : "renbefen.sandstorm.passes")
                .withStyle(now ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        // Only players in Rabiah are resent the state here; players elsewhere already get false
        // from sync.
        for (ServerPlayer p : rabiah.players()) sync(p);
    }

    private static void tellAll(ServerLevel level, Component message) {
        for (ServerPlayer p : level.players()) p.sendSystemMessage(message);
    }

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post e) {
        // Keyed to the player's own tick count, so each player is checked once a second, out of
        // step with the server tick.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 0) return;
        // Anyone not in a storm over Rabiah, in creative or spectator mode, or in a duel loses
        // their count, so coming back later starts from zero.
        if (!(blowing && p.level().dimension().equals(PlaneGuard.RABIAH))
                || p.isCreative() || p.isSpectator() || DuelManager.duelOf(p).isPresent()) {
            LOST.remove(p.getUUID());
            return;
        }
        ServerLevel level = p.level();
        BlockPos at = p.blockPosition();
        // Counts as sheltered inside any structure's bounds or where the block above the player
        // can't see the sky.
        boolean sheltered = level.structureManager().hasAnyStructureAt(at) || !level.canSeeSky(at.above());
        int light = level.getBrightness(LightLayer.BLOCK, at);
        // A companion is another non-spectator player in the same level within 24 blocks;
        // comparing against 24 squared (576) avoids a square root.
        boolean companion = level.players().stream().anyMatch(other -> other != p && !other.isSpectator()
                && other.distanceToSqr(p) < 24 * 24);
        // When not lost, only a player who had a count gets the found message; one who was never
        // lost gets nothing.
        if (!Sandstorm.lost(sheltered, light, companion)) {
            if (LOST.remove(p.getUUID()) != null) {
                p.sendOverlayMessage(Component.translatable("renbefen.sandstorm.found").withStyle(ChatFormatting.GREEN));
            }
            return;
        }
        // merge starts a new count at 1 and adds one each second.
        int seconds = LOST.merge(p.getUUID(), 1, Integer::sum);
        // The warning shows the seconds left: 20 at the tenth second and 10 at the twentieth.
        if (seconds == 10 || seconds == 20) {
            p.sendSystemMessage(Component.translatable("renbefen.sandstorm.lost_warning", 30 - seconds)
                    .withStyle(ChatFormatting.RED));
        }
        // The count is removed before carrying off, so going back into the storm starts a fresh
        // thirty seconds.
        if (seconds >= 30) {
            LOST.remove(p.getUUID());
            carryOff(level, p);
        }
    }

    /**
     * Carries a lost player off: home to their respawn point if they have conquered Rabiah
     * and don't prefer the wild, otherwise to a random safe spot on the plane.
     */
    static void carryOff(ServerLevel rabiah, ServerPlayer p) {
        boolean conquered = Missions.log(p).conquered(RenbefenData.missions("rabiah"));
        if (conquered && !prefersRandom(p)) {
            ServerPlayer.RespawnConfig config = p.getRespawnConfig();
            MinecraftServer server = rabiah.getServer();
            // With no respawn config the player goes to the overworld, and the same fallback
            // applies when the respawn dimension isn't loaded.
            ServerLevel home = config != null ? server.getLevel(config.respawnData().dimension()) : server.overworld();
            if (home == null) home = server.overworld();
            BlockPos bed = config != null ? config.respawnData().pos() : server.overworld().getRespawnData().pos();
            // Lands bottom-centred one block above the respawn position, with no velocity and the
            // player's facing kept.
            p.teleport(new TeleportTransition(home, Vec3.atBottomCenterOf(bed.above()), Vec3.ZERO,
                    p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
            p.sendSystemMessage(Component.translatable("renbefen.sandstorm.carried_home")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        RandomSource rng = p.getRandom();
        // Up to eight random tries; a null from findSafeSurface means try again, and after eight
        // misses the method returns without moving the player.
        for (int attempt = 0; attempt < 8; attempt++) {
            // nextInt(14000) gives 0 to 13999, so x and z fall in -7000 to 6999.
            int x = rng.nextInt(2 * Sandstorm.SCATTER) - Sandstorm.SCATTER;
            int z = rng.nextInt(2 * Sandstorm.SCATTER) - Sandstorm.SCATTER;
            BlockPos safe = RenbefenCommands.findSafeSurface(rabiah, x, z);
            if (safe == null) continue;
            p.teleport(new TeleportTransition(rabiah, Vec3.atBottomCenterOf(safe), Vec3.ZERO,
                    p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
            // Clears fall distance built up before the teleport.
            p.resetFallDistance();
            // A player who has conquered Rabiah and prefers the wild gets the carried_wild text,
            // anyone else the carried_off text, each with the landing x and z.
            p.sendSystemMessage(Component.translatable(
                    conquered ? "renbefen.sandstorm.carried_wild" : "renbefen.sandstorm.carried_off",
                    safe.getX(), safe.getZ()).withStyle(ChatFormatting.GOLD));
            return;
        }
    }

    /** Chooses home or the wild as a lost wanderer's preferred landing. */
    public static void preferRandom(ServerPlayer p, boolean random) {
        // Kept in the player's persistent data under PREFER_RANDOM.
        p.getPersistentData().putBoolean(PREFER_RANDOM, random);
    }

    static boolean prefersRandom(ServerPlayer p) {
        // A missing key reads as false, so by default conquerors are carried home.
        return p.getPersistentData().getBooleanOr(PREFER_RANDOM, false);
    }

    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sync(p);
    }

    static void sync(ServerPlayer p) {
        // True only for players inside Rabiah during a storm, so leaving the plane sends false and
        // ends the client's storm.
        boolean storm = blowing && p.level().dimension().equals(PlaneGuard.RABIAH);
        // Sends only when the player has a connection and their client has registered the
        // sandstorm channel; other clients get nothing.
        if (p.connection != null && p.connection.hasChannel(SandstormPayload.TYPE))
            PacketDistributor.sendToPlayer(p, new SandstormPayload(storm));
    }
}
