/*
 * Scales players up or down per plane through eight attribute modifiers that all share one id. A
 * once-a-second tick and the dimension-change event both call apply. apply turns the current
 * plane's Size, or null for a plane with no entry, into a modifier amount per attribute. set
 * writes only when the target changes, so most once-a-second passes touch nothing. The arrival
 * message is sent only from the dimension change, and only when the scale modifier itself changed.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.PlayerPrefs;
import com.renbefen.mc.world.PlaneGuard;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Giant and tiny planes: while on Bloomburrow or Segovia a scale attribute modifier
 * grows or shrinks the player, and movement, step, jump, reach, safe fall and camera
 * distance modifiers follow it. The modifiers share one stable id, are reapplied once a
 * second and are stripped on leaving the plane.
 *
 * <p>Bloomburrow shrinks the player to a quarter but leaves the other attributes
 * unchanged; Segovia scales the player nine times.
 */
@EventBusSubscriber(modid = "renbefen")
public final class PlaneScale {

    private PlaneScale() {}

    /**
     * Every modifier this class writes uses this id. Each attribute therefore holds at most one of
     * them, and a later write replaces the earlier one.
     */
    private static final Identifier ID =
            Identifier.fromNamespaceAndPath("renbefen", "plane_scale");

    /** Per-plane attribute multipliers and the message shown on arrival. */
    record Size(double scale, double speed, double step, double jump,
            double reach, double safeFall, double camera, String message) {

        /** Scales every attribute linearly, except jump (square root) and camera distance (capped at 8). */
        static Size scaled(double scale, String message) {
            // For Segovia, scaled(9) gives jump sqrt(9) = 3 and camera min(9, 8) = 8, and every
            // other multiplier is 9.
            return new Size(scale, scale, scale, Math.sqrt(scale),
                    scale, scale, Math.min(scale, 8), message);
        }
    }

    /** Per-plane targets; absent planes are normal size. */
    static final Map<ResourceKey<Level>, Size> SIZES = Map.of(
            PlaneGuard.BLOOMBURROW, new Size(0.25, 1, 1, 1, 1, 1, 1,
                    "renbefen.scale.bloomburrow"),
            PlaneGuard.SEGOVIA, Size.scaled(9, "renbefen.scale.segovia"));

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // The check runs on the server only, once every 20 ticks, to correct any drift between
        // dimension changes.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 0) return;
        // A plane missing from SIZES gives null, which apply treats as normal size. Passing false
        // means the periodic pass never sends a message.
        apply(p, SIZES.get(p.level().dimension()), false);
    }

    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Strip/apply immediately on the plane boundary.
        if (event.getEntity() instanceof ServerPlayer p) {
            // The lookup uses the destination key from the event, so the new plane's size applies
            // as soon as the player arrives.
            apply(p, SIZES.get(event.getTo()), true);
        }
    }

    /** Set/remove every attribute modifier to the plane's multiples of normal size. */
    static void apply(ServerPlayer p, Size size, boolean tell) {
        // ADD_MULTIPLIED_BASE adds amount × base, so each amount is the multiplier minus one. For
        // example, Segovia's scale 9 becomes 8, so a base of 1 gives 1 + 8 = 9. Bloomburrow's 0.25
        // becomes −0.75.
        AttributeModifier.Operation mul = AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
        // Only the scale attribute's result decides whether the player is told. Bloomburrow's
        // other multipliers are 1, so their amount is 0 and set removes those modifiers.
        boolean changed = set(p, Attributes.SCALE, size == null ? 0 : size.scale() - 1, mul);
        set(p, Attributes.MOVEMENT_SPEED, size == null ? 0 : size.speed() - 1, mul);
        set(p, Attributes.STEP_HEIGHT, size == null ? 0 : size.step() - 1, mul);
        set(p, Attributes.JUMP_STRENGTH, size == null ? 0 : size.jump() - 1, mul);
        set(p, Attributes.BLOCK_INTERACTION_RANGE, size == null ? 0 : size.reach() - 1, mul);
        set(p, Attributes.ENTITY_INTERACTION_RANGE, size == null ? 0 : size.reach() - 1, mul);
        set(p, Attributes.SAFE_FALL_DISTANCE, size == null ? 0 : size.safeFall() - 1, mul);
        set(p, Attributes.CAMERA_DISTANCE, size == null ? 0 : size.camera() - 1, mul);
        // The message also requires the player's planeHints preference. Leaving a scaled plane
        // sends the "back" key.
        if (tell && changed && PlayerPrefs.of(p).planeHints()) {
            String key = size == null ? "renbefen.scale.back" : size.message();
            p.sendSystemMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Sets the modifier when the target differs; returns whether anything changed. */
    private static boolean set(ServerPlayer p, Holder<Attribute> attribute, double amount,
            AttributeModifier.Operation op) {
        AttributeInstance a = p.getAttribute(attribute);
        if (a == null) return false;
        AttributeModifier old = a.getModifier(ID);
        // An amount of zero means normal size. The method reports a change only if a modifier
        // existed and the removal succeeded.
        if (amount == 0) {
            return old != null && a.removeModifier(ID);
        }
        // Comparing doubles exactly works because the same Size always produces the same amount.
        // The check keeps the once-a-second pass from rewriting an identical modifier.
        if (old != null && old.amount() == amount && old.operation() == op) return false;
        // A transient modifier is not saved with the player. The tick handler puts it back within
        // a second after a reload.
        a.addOrUpdateTransientModifier(new AttributeModifier(ID, amount, op));
        return true;
    }
}
