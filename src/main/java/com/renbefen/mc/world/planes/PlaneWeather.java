/*
 * Runs Karsus's weather from a per-player tick. It filters out spectators, creative players and
 * duelists, then uses the player's tickCount to time lightning every 100 ticks and a chance of an
 * effect surge every 1,200 ticks. strike places a real or visual-only bolt at a random spot in a
 * ring around the player. rain and realWeather send weather packets to one client only, so the
 * server's actual weather is left alone.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.world.PlaneGuard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Karsus's storms. For survival players outside a duel, a lightning bolt strikes near
 * them every five seconds, and once a minute there is a one-in-three chance of a random
 * effect surge lasting thirty seconds.
 *
 * <p>Per-player rain and thunder packets let a player's sky differ from the global weather.
 */
@EventBusSubscriber(modid = "renbefen")
public final class PlaneWeather {

    private PlaneWeather() {}

    /** Effects a Karsus surge can hand out. */
    static final List<Holder<MobEffect>> SURGES = List.of(
            MobEffects.SPEED, MobEffects.HASTE, MobEffects.STRENGTH,
            MobEffects.JUMP_BOOST, MobEffects.LEVITATION,
            MobEffects.SLOWNESS, MobEffects.NAUSEA, MobEffects.GLOWING,
            MobEffects.FIRE_RESISTANCE, MobEffects.REGENERATION);

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // These players are skipped before any random draw, so a duel never triggers a bolt or a
        // surge.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator()
                || p.isCreative() || DuelManager.duelOf(p).isPresent()) return;
        ServerLevel level = p.level();
        RandomSource rng = p.getRandom();

        if (level.dimension().equals(PlaneGuard.KARSUS)) {
            // Every 100 ticks, or five seconds, a bolt lands 10 to 28 blocks away. Passing false
            // makes it a real bolt rather than a visual-only one.
            if (p.tickCount % 100 == 0) strike(level, p, 10, 28, false);
            // Surges are checked at ticks 600, 1,800, 3,000 and so on, once a minute, and each
            // check has a one-in-three chance. The effect lasts 600 ticks, which is 30 seconds.
            if (p.tickCount % 1_200 == 600 && rng.nextInt(3) == 0) {
                Holder<MobEffect> surge = SURGES.get(rng.nextInt(SURGES.size()));
                p.addEffect(new MobEffectInstance(surge, 600));
                // The effect's description id is passed as a nested translatable, so each client
                // shows the effect name in its own language.
                p.sendSystemMessage(Component.translatable("renbefen.karsus.surge",
                                Component.translatable(surge.value().getDescriptionId()))
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    /** Per-player rain/thunder levels, sent only to this player. */
    static void rain(ServerPlayer p, float rain, float thunder) {
        // These packets change only this player's client sky, not the level's weather state.
        p.connection.send(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, rain));
        p.connection.send(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, thunder));
    }

    /** Put a player back on the current global weather. */
    static void realWeather(ServerPlayer p, ServerLevel level) {
        // Reading both levels with a partial tick of 1 gives the current values, which puts this
        // client back in line with the rest of the server.
        rain(p, level.getRainLevel(1), level.getThunderLevel(1));
    }

    /** Drop a bolt at a random spot between {@code near} and {@code far} blocks from the player. */
    static void strike(ServerLevel level, ServerPlayer p, int near, int far, boolean visualOnly) {
        RandomSource rng = p.getRandom();
        double angle = rng.nextDouble() * Math.PI * 2;
        // The angle is uniform around the player and the distance is uniform in [near, far). For
        // example, angle 0 with d = 10 lands 10 blocks along +x.
        double d = near + rng.nextDouble() * (far - near);
        // The (int) cast truncates toward zero, so the offset can come out up to one block shorter
        // than d.
        int x = p.getBlockX() + (int) (Math.cos(angle) * d);
        int z = p.getBlockZ() + (int) (Math.sin(angle) * d);
        // The y of 0 is ignored because the heightmap lookup returns the top of the column, just
        // above the highest motion-blocking block.
        BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                new BlockPos(x, 0, z));
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        // create can return null, in which case no bolt is placed.
        if (bolt == null) return;
        // The +0.5 offsets put the bolt at the centre of the surface block.
        bolt.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        bolt.setVisualOnly(visualOnly);
        level.addFreshEntity(bolt);
    }
}
