/*
 * Applies the client side of two server-driven looks: the Rabiah sandstorm and the Innistrad blood
 * moon. Payload handlers store the storm flag and the last world event name on the main thread.
 * Each unpaused tick eases a strength for each look toward 1 or 0 by FADE, dropping it to 0 at
 * once outside its own dimension. Fog distances and fog colour are blended toward their targets by
 * those strengths. While the storm is active the tick also scatters sand particles around the
 * player. The event name is exposed to other client code, such as the meteor sky, through event().
 */
package com.renbefen.mc.client.planes;

import com.renbefen.mc.net.SandstormPayload;
import com.renbefen.mc.net.WorldEventPayload;
import com.renbefen.mc.world.PlaneGuard;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The client side of the sandstorm and of the world events the server reports through
 * {@link WorldEventPayload}:
 * <ul>
 *   <li>the sandstorm on Rabiah: fog drawn in to a near wall, tinted sand-coloured, and blowing
 *       sand particles around the player;</li>
 *   <li>{@code blood_moon} on Innistrad: the fog tinted deep red.</li>
 * </ul>
 * Both looks fade in and out over a couple of seconds.
 */
public final class SandstormClient {

    /**
     * Storm state from the last SandstormPayload; it still needs Rabiah to be current to count as
     * active.
     */
    private static boolean blowing;

    /** The last world event the server sent. */
    private static String event = "";

    private SandstormClient() {}

    public static void init(final IEventBus modBus) {
        modBus.addListener((final RegisterClientPayloadHandlersEvent event) -> {
            event.register(SandstormPayload.TYPE, (final SandstormPayload payload, final IPayloadContext ctx) ->
                    ctx.enqueueWork(() -> blowing = payload.blowing()));
            event.register(WorldEventPayload.TYPE, (final WorldEventPayload payload, final IPayloadContext ctx) ->
                    ctx.enqueueWork(() -> SandstormClient.event = payload.event()));
        });
        NeoForge.EVENT_BUS.addListener(SandstormClient::onFog);
        NeoForge.EVENT_BUS.addListener(SandstormClient::onFogColor);
        NeoForge.EVENT_BUS.addListener(SandstormClient::onTick);
    }

    /** What is happening, as the server last said; empty before any event has been heard. */
    public static String event() {
        return event;
    }

    /** How far each look has eased in, from 0 to 1; moved a step per tick toward its state. */
    private static float storm;
    private static float blood;
    /**
     * 1 / 0.025 = 40 ticks from none to full.
     */
    private static final float FADE = 0.025f; // per tick (1 reaches full/none in ~2s)
    private static final float R = 0.82F, G = 0.68F, B = 0.45F; // the sand it falls through

    private static boolean active() {
        final Minecraft mc = Minecraft.getInstance();
        // True only while blowing and the current level is Rabiah.
        return blowing && mc.level != null && mc.level.dimension().equals(PlaneGuard.RABIAH);
    }

    /** The blood moon shows only on Innistrad. */
    private static boolean bloodMoon() {
        final Minecraft mc = Minecraft.getInstance();
        return "blood_moon".equals(event) && mc.level != null && mc.level.dimension().equals(PlaneGuard.INNISTRAD);
    }

    /** Draw the fog in while the storm blows, and let it ease back out once it has passed. */
    private static void onFog(final ViewportEvent.RenderFog event) {
        // Other fog types such as under water are left alone; at zero strength nothing changes, so
        // the fog eases out fully before this stops touching it.
        if (storm <= 0F || (event.getType() != FogType.ATMOSPHERIC && event.getType() != FogType.NONE)) return;
        final var fog = event.getFogData();
        //at full strength the fog starts 1 block out and closes at 22
        fog.environmentalStart = lerp(storm, fog.environmentalStart, 1F);
        // Example: at strength 0.5 an environmental end of 192 becomes 192 + (22 − 192) × 0.5 =
        // 107.
        fog.environmentalEnd = lerp(storm, fog.environmentalEnd, 22F);
        fog.renderDistanceStart = lerp(storm, fog.renderDistanceStart, 1F);
        fog.renderDistanceEnd = lerp(storm, fog.renderDistanceEnd, 22F);
    }

    /** Tint the fog red for the blood moon and sand-coloured for the storm, each by its own strength. */
    private static void onFogColor(final ViewportEvent.ComputeFogColor event) {
        //blood first, so the sand is laid over it where the two overlap
        if (blood > 0F) {
            // Blood moon target colour is red 0.55 with green and blue 0.06.
            event.setRed(lerp(blood, event.getRed(), 0.55F));
            event.setGreen(lerp(blood, event.getGreen(), 0.06F));
            event.setBlue(lerp(blood, event.getBlue(), 0.06F));
        }
        if (storm > 0F) {
            event.setRed(lerp(storm, event.getRed(), R));
            event.setGreen(lerp(storm, event.getGreen(), G));
            event.setBlue(lerp(storm, event.getBlue(), B));
        }
    }

    private static float lerp(final float t, final float from, final float to) {
        // Linear blend: t = 0 gives from, t = 1 gives to.
        return from + (to - from) * t;
    }

    private static float fade(final float now, final boolean on, final boolean here) {
        // Outside its dimension a look ends at once rather than fading.
        if (!here) return 0F;
        return on ? Math.min(1F, now + FADE) : Math.max(0F, now - FADE);
    }

    private static void onTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // While paused neither strength moves.
        if (mc.isPaused()) return;
        //each look eases only in its own dimension and is dropped at once anywhere else
        final boolean rabiah = mc.level != null && mc.level.dimension().equals(PlaneGuard.RABIAH);
        final boolean innistrad = mc.level != null && mc.level.dimension().equals(PlaneGuard.INNISTRAD);
        storm = fade(storm, active(), rabiah);
        blood = fade(blood, bloodMoon(), innistrad);
        // active() also guarantees mc.level is non-null for the particle code below.
        if (!active() || mc.player == null) return;
        final RandomSource rng = mc.level.getRandom();
        final var sand = new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState());
        // 24 particles per tick, scattered over a 24 × 24 block square centred on the player, from
        // 1 block below to 5 above the feet.
        for (int i = 0; i < 24; i++) {
            final double x = mc.player.getX() + (rng.nextDouble() - 0.5) * 24;
            final double y = mc.player.getY() + rng.nextDouble() * 6 - 1;
            final double z = mc.player.getZ() + (rng.nextDouble() - 0.5) * 24;
            //blown sideways by the wind
            mc.level.addParticle(sand, x, y, z, 0.6 + rng.nextDouble() * 0.4, 0, -0.1);
        }
    }
}
