/*
 * Adjusts the client's view and input for a player or entity under reversed gravity in Pyrulea.
 * Each frame the camera roll eases by a fixed step toward 180 degrees while the local player's
 * gravity is reversed, and toward 0 otherwise. That roll is shared state: once past 90 degrees,
 * the turn and movement-input handlers mirror mouse turning and strafing so controls match the
 * inverted picture. Each tick, while in Pyrulea, every live particle's vertical pull is flipped
 * whenever it crosses into or out of the reversed span, tracked by a weak map. A render-state
 * modifier marks living entities with reversed gravity as upside down, mirroring their rotations.
 * Registering the listeners through init is the only setup needed.
 */
package com.renbefen.mc.client.planes;

import com.renbefen.mc.core.world.PyruleaShape;
import com.renbefen.mc.world.planes.PyruleaGravity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec2;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client view of Pyrulea's reversed gravity.
 *
 * The camera rolls a few degrees per frame toward upside down while the player's gravity is
 * reversed and back again when it isn't. Once it has rolled over, mouse turning and strafing are
 * mirrored, particles in the reversed span fall the other way, and living entities with reversed
 * gravity are drawn upside down.
 */
public final class PyruleaView {

    /** Degrees of roll the camera turns per frame toward its target. */
    static final float TURN_PER_FRAME = 9.0F;

    /**
     * Current camera roll in degrees, kept between 0 and 180 and advanced once per camera-angle
     * event.
     */
    private static float roll;

    private PyruleaView() {}

    public static void init(final IEventBus modBus) {
        //modifies the states the renderers consume each frame; modifies nothing in the world
        modBus.addListener(PyruleaView::onRenderStateModifiers);

        NeoForge.EVENT_BUS.addListener(PyruleaView::onCameraAngles);
        NeoForge.EVENT_BUS.addListener(PyruleaView::onTurn);
        NeoForge.EVENT_BUS.addListener(PyruleaView::onMovementInput);
        NeoForge.EVENT_BUS.addListener(PyruleaView::onClientTick);
    }

    /**
     * Whether each particle was last seen in the reversed span, so its gravity is flipped only when
     * it crosses from one side to the other.
     */
    private static final Map<Particle, Boolean> TURNED = new WeakHashMap<>();

    private static void
    onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // Outside Pyrulea the map is emptied, so particles seen on a later visit are treated as
        // new.
        if (mc.level == null || !PyruleaGravity.inPyrulea(mc.level)) {
            TURNED.clear();
            return;
        }
        for (final ParticleGroup<?> group : mc.particleEngine.particles.values()) {
            for (final Particle p : group.particles) {
                final boolean up = PyruleaShape.reversed(p.y);
                final Boolean was = TURNED.get(p);
                // Unchanged side since last tick: nothing to flip.
                if (was != null && was == up) continue;
                //crossed to the other side: its pull is reversed
                p.gravity = -p.gravity;
                // Trace: first seen outside, gravity is negated twice and so stays as spawned;
                // first seen inside, gravity and yd are both negated once. Later crossings negate
                // gravity once.
                if (was == null) {
                    //first seen: outside the reversed span it is left as spawned, inside it its
                    //vertical speed is reversed along with its pull
                    if (!up) p.gravity = -p.gravity;
                    else p.yd = -p.yd;
                }
                // Keys are weak, so entries for particles the engine drops can be collected
                // without explicit removal.
                TURNED.put(p, up);
            }
        }
    }

    /** True once the camera has rolled past 90 degrees. */
    static boolean turnedOver() {
        return roll > 90.0F;
    }

    private static void onCameraAngles(final ViewportEvent.ComputeCameraAngles event) {
        final Minecraft mc = Minecraft.getInstance();
        final boolean reversed = mc.player != null && PyruleaGravity.reversed(mc.player);
        final float target = reversed ? 180.0F : 0.0F;
        // At 9 degrees per frame a full flip takes 20 frames, and turnedOver becomes true on the
        // eleventh, at 99 degrees.
        roll = roll < target
                ? Math.min(target, roll + TURN_PER_FRAME)
                : Math.max(target, roll - TURN_PER_FRAME);
        // At zero roll the event's own roll is left untouched.
        if (roll > 0.0F) {
            event.setRoll(event.getRoll() + roll);
        }
    }

    /**
     * Past ninety degrees the view reads inverted. Negating the sensitivity and subtracting 2/3
     * negates the turn factor derived from it, so turning is mirrored at the same speed.
     */
    private static void onTurn(final CalculatePlayerTurnEvent event) {
        if (!turnedOver()) return;
        event.setMouseSensitivity(-event.getMouseSensitivity() - 2.0D / 3.0D);
    }

    /**
     * With the view rolled over, left and right on screen are swapped, so the strafe input is
     * mirrored to match what the player sees.
     */
    private static void onMovementInput(final MovementInputUpdateEvent event) {
        if (!turnedOver()) return;
        final ClientInput input = event.getInput();
        final var move = input.getMoveVector();
        // Negating only x mirrors strafing while forward and back stay as pressed.
        input.moveVector = new net.minecraft.world.phys.Vec2(-move.x, move.y);
    }

    private static void onRenderStateModifiers(final RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(LivingEntityRenderer.class, (entity, state) -> {
            if (!(entity instanceof LivingEntity living) || !(state instanceof LivingEntityRenderState s)) return;
            // Skips entities already drawn upside down, so their rotations are not negated a
            // second time.
            if (s.isUpsideDown || !PyruleaGravity.reversed(living)) return;
            //draw entities with reversed gravity upside down, with their rotations mirrored to suit
            s.isUpsideDown = true;
            s.xRot = -s.xRot;
            s.yRot = -s.yRot;
        });
    }
}
