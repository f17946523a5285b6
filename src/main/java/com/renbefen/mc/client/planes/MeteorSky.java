/*
 * Draws shooting stars on the client while the server's last world event is the meteor shower and
 * the player is on Renbefen with particles above minimal. Each tick may launch new stars at
 * random positions around the player. It then advances every live star one step, leaving a trail
 * of end-rod particles between its old and new head. Stars are removed after a random number of
 * ticks, and the whole list is cleared whenever the conditions fail.
 */
package com.renbefen.mc.client.planes;

import com.renbefen.mc.world.PlaneGuard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Shooting stars during the meteor shower event on Renbefen: short trails of end-rod particles
 * falling across the sky near the player, with an occasional burst of several at once.
 */
public final class MeteorSky {

    /**
     * A star in flight: head is its current leading point, step the displacement per tick, left
     * the ticks it has yet to live.
     */
    private static final class Star {
        Vec3 head;
        final Vec3 step;
        int left;

        Star(final Vec3 head, final Vec3 step, final int left) {
            this.head = head;
            this.step = step;
            this.left = left;
        }
    }

    /**
     * Touched only from the client tick listener.
     */
    private static final List<Star> STARS = new ArrayList<>();
    /**
     * Particles laid along each star's path per tick.
     */
    private static final int TRAIL = 6;

    private MeteorSky() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(MeteorSky::onTick);
    }

    private static void onTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) return;
        // Any failed condition clears all stars, so none resume mid-flight after leaving and
        // returning.
        final boolean here = mc.level != null && mc.player != null
                && "meteor_shower".equals(SandstormClient.event())
                && mc.level.dimension().equals(PlaneGuard.RENBEFEN)
                && mc.options.particles().get() != ParticleStatus.MINIMAL;
        if (!here) {
            STARS.clear();
            return;
        }
        final RandomSource rng = mc.level.getRandom();

        // One chance in 14 per tick, about 1.4 stars a second at 20 ticks per second.
        if (rng.nextInt(14) == 0) launch(mc, rng);
        if (rng.nextInt(400) == 0) {
            // The bound is redrawn each pass, so a burst launches at least four and at most seven
            // stars.
            for (int i = 0; i < 4 + rng.nextInt(4); i++) launch(mc, rng);
        }

        for (final Iterator<Star> it = STARS.iterator(); it.hasNext(); ) {
            final Star s = it.next();
            final Vec3 next = s.head.add(s.step);
            for (int i = 0; i < TRAIL; i++) {
                // Fractions 0 to 5/6 of the step; the sixth particle, nearest the new head, is the
                // largest and lasts longest.
                final Vec3 at = s.head.lerp(next, i / (double) TRAIL);
                final Particle p = mc.particleEngine.createParticle(
                        ParticleTypes.END_ROD, at.x, at.y, at.z, 0, 0, 0);
                if (p != null) {
                    p.setLifetime(5 + i);
                    p.scale(i == TRAIL - 1 ? 4.0F : 2.6F);
                }
            }
            s.head = next;
            // A star lives 8 to 16 ticks before removal.
            if (--s.left <= 0) it.remove();
        }
    }

    private static void launch(final Minecraft mc, final RandomSource rng) {
        final Vec3 eye = mc.player.getEyePosition();
        // The start lies 20 to 70 blocks out in a random horizontal direction and 45 to 80 blocks
        // above the eyes.
        final double a = rng.nextDouble() * (Math.PI * 2.0D);
        final double d = 20.0D + rng.nextDouble() * 50.0D;
        final Vec3 head = new Vec3(eye.x + Math.cos(a) * d, eye.y + 45.0D + rng.nextDouble() * 35.0D,
                eye.z + Math.sin(a) * d);
        final double dir = rng.nextDouble() * (Math.PI * 2.0D);
        // Each tick a star moves 2.4 to 4.2 blocks sideways and drops 0.5 to 1.4; over at most 16
        // ticks it falls at most 22.4 blocks, so it stays well above the player.
        final double speed = 2.4D + rng.nextDouble() * 1.8D;
        final Vec3 step = new Vec3(Math.cos(dir) * speed, -(0.5D + rng.nextDouble() * 0.9D),
                Math.sin(dir) * speed);
        STARS.add(new Star(head, step, 8 + rng.nextInt(9)));
    }
}
