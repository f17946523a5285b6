/*
 * Applies Pyrulea's varying gravity field. An entity tick gives living entities a gravity
 * multiplier on the server, and turns off vanilla gravity for items and orbs where the field is
 * negative, pushing them upward by hand. A post tick tracks upward falls on the server. The player
 * pre-tick keeps a per-side set of flipped players. Changes to that set call refreshDimensions,
 * which raises the Size event that moves the eye. Leaving the dimension clears the modifier, the
 * fall record and the flip.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.core.world.PyruleaShape;
import com.renbefen.mc.world.PlaneGuard;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Pyrulea's gravity. Living entities get a gravity attribute modifier that follows the
 * field from {@link PyruleaShape}; items and xp orbs lose vanilla gravity where it
 * reverses and are pushed upward instead. Players in a reversed region are flipped:
 * {@link EntityEvent.Size} moves their eyes to the other end of the hitbox, jumps push
 * downward, and standing against the ceiling counts as being on the ground. Falls
 * upward are tracked separately and deal fall damage on hitting the ceiling.
 */
@EventBusSubscriber(modid = "renbefen")
public final class PyruleaGravity {

    private PyruleaGravity() {}

    static final Identifier MODIFIER = Identifier.fromNamespaceAndPath("renbefen", "pyrulea_gravity");

    /** Tag on items and orbs whose vanilla gravity was switched off here. */
    static final String TURNED = "renbefen_pyrulea_turned";

    /** Upward fall distance survived without damage. */
    static final double SAFE_FALL = 3.0;

    /** Players currently flipped, per side. */
    private static final Set<UUID> CLIENT_TURNED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> SERVER_TURNED = ConcurrentHashMap.newKeySet();

    /** Upward falls, reconstructed from movement deltas. */
    private static final Map<Entity, double[]> FALL_UP = new WeakHashMap<>(); // [last y, fall]

    public static boolean inPyrulea(Level level) {
        return level.dimension().equals(PlaneGuard.PYRULEA);
    }

    /** Whether the entity is in a reversed-gravity region of Pyrulea. */
    public static boolean reversed(Entity e) {
        return inPyrulea(e.level())
                && PyruleaShape.reversed(e.getY() + e.getBbHeight() / 2);
    }

    /** Whether something solid is just above the entity's head. */
    public static boolean onCeiling(Entity e) {
        // The hitbox is moved up 0.06 and narrowed by 0.001 on each horizontal side, so touching a
        // wall does not count as touching the ceiling.
        return !e.level().noCollision(e,
                e.getBoundingBox().move(0, 0.06, 0).deflate(0.001, 0, 0.001));
    }

    /** The gravity attribute factor at the entity's centre; negative reverses. */
    static double factor(Entity e) {
        // Rounded to twentieths so the modifier's value changes less often.
        return Math.round(PyruleaShape.gravity(e.getY() + e.getBbHeight() / 2) * 20) / 20.0;
    }

    // ---- Living entities get the attribute; items and orbs are pushed by hand ----

    @SubscribeEvent
    static void onEntityTick(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        if (!inPyrulea(e.level())) {
            // Outside Pyrulea, vanilla gravity is returned to entities this class turned off.
            if (e.entityTags().contains(TURNED)) {
                e.setNoGravity(false);
                e.removeTag(TURNED);
            }
            return;
        }
        if (e instanceof LivingEntity living) {
            // The attribute modifier is written on the server only.
            if (!e.level().isClientSide()) setGravity(living, factor(e));
            return;
        }
        if (!(e instanceof ItemEntity)
                && !(e instanceof ExperienceOrb)) return;
        // Where gravity reverses, items and orbs lose vanilla gravity and get pushed upward.
        double k = PyruleaShape.gravity(e.getY() + e.getBbHeight() / 2);
        // A negative k means reversed gravity, so −k is positive and the push points up.
        if (k < 0) {
            if (!e.isNoGravity()) {
                e.setNoGravity(true);
                e.addTag(TURNED);
            }
            // Items are pushed a little harder than orbs.
            if (e.entityTags().contains(TURNED)) {
                // For example, at k = −1 an item gains 0.04 upward velocity every tick and an orb
                // gains 0.03.
                e.setDeltaMovement(e.getDeltaMovement()
                        .add(0, -k * (e instanceof ItemEntity ? 0.04 : 0.03), 0));
            }
        } else if (e.entityTags().contains(TURNED)) {
            // Once the field is back to normal, vanilla gravity is returned only to entities this
            // class turned off.
            e.setNoGravity(false); // gravity is normal again
            e.removeTag(TURNED);
        }
    }

    /** Sets the gravity modifier to factor {@code k}, removing it at 1. */
    static void setGravity(LivingEntity e, double k) {
        AttributeInstance a = e.getAttribute(Attributes.GRAVITY);
        if (a == null) return;
        AttributeModifier current = a.getModifier(MODIFIER);
        // ADD_MULTIPLIED_TOTAL multiplies the total by 1 + amount, so amount k − 1 scales gravity
        // by k. For example, k = −0.5 gives −1.5, and the total times 0.5 − 1 … times (1 − 1.5) =
        // −0.5. A k of 1 gives 0, which only removes the modifier.
        double want = k - 1;
        // The tolerance skips rewriting when the rounded factor has not changed.
        if (current != null && Math.abs(current.amount() - want) < 1e-6) return;
        a.removeModifier(MODIFIER);
        // The modifier is removed first, so a k of exactly 1 leaves none behind.
        if (Math.abs(want) > 1e-6) {
            a.addTransientModifier(new AttributeModifier(MODIFIER, want,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    // ---- Upward falls ----

    @SubscribeEvent
    static void onEntityTickPost(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity e)) return;
        if (e.level().isClientSide() || !inPyrulea(e.level())) return;
        fallUp(e);
    }

    /** Tracks how far a reversed entity has fallen upward and deals fall damage when it hits the ceiling. */
    static void fallUp(LivingEntity e) {
        // The first time an entity is seen, its current y is recorded and its fall starts at 0, so
        // dy begins at 0.
        double[] fall = FALL_UP.computeIfAbsent(e, k -> new double[] {e.getY(), 0});
        double dy = e.getY() - fall[0];
        fall[0] = e.getY();
        // Creative flight and spectators never build up an upward fall.
        boolean flying = e instanceof Player p && (p.getAbilities().flying || p.isSpectator());
        if (reversed(e) && !flying) {
            // Resetting vanilla's fall distance means moving away from the ceiling never causes
            // vanilla landing damage.
            e.resetFallDistance(); // the vanilla downward fall distance does not apply here
            if (e.isInWater() || e.onClimbable() || e.hasEffect(MobEffects.SLOW_FALLING)
                    || e.hasEffect(MobEffects.LEVITATION)) {
                // Water, climbing, slow falling and levitation cancel the upward fall.
                fall[1] = 0;
            } else if (onCeiling(e)) {
                // Hitting the ceiling ends the fall.
                if (fall[1] > SAFE_FALL) e.causeFallDamage(fall[1], 1, e.damageSources().fall());
                fall[1] = 0;
            } else if (dy > 0) {
                // Moving up adds to the fall; elytra flight keeps it at one block.
                fall[1] = e.isFallFlying() ? 1 : fall[1] + dy;
            }
        } else {
            fall[1] = 0; // normal falls are left to vanilla
        }
    }

    // ---- Turning players upside down ----

    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The event's player is the one changing dimension. A factor of 1 removes the gravity
        // modifier, and clearing the fall record stops a stale y from carrying across.
        setGravity(event.getEntity(), 1); // remove the gravity modifier on leaving
        FALL_UP.remove(event.getEntity());
        // refreshDimensions runs only if the player had been flipped. Once the UUID is removed,
        // onSize leaves the eye height at its normal value.
        if (SERVER_TURNED.remove(event.getEntity().getUUID())) event.getEntity().refreshDimensions();
    }

    @SubscribeEvent
    static void onJoinLevel(EntityJoinLevelEvent event) {
        // A player joining a level starts unflipped, so a UUID left from an earlier entity is
        // dropped here and the next tick flips the player again if needed.
        if (!(event.getEntity() instanceof Player p)) return;
        Set<UUID> turned = event.getLevel().isClientSide() ? CLIENT_TURNED : SERVER_TURNED;
        if (turned.remove(p.getUUID())) p.refreshDimensions();
    }

    @SubscribeEvent
    static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        Player p = event.getEntity();
        // This handler runs on both sides, and each side keeps its own flipped set.
        Set<UUID> turned = p.level().isClientSide() ? CLIENT_TURNED : SERVER_TURNED;
        boolean now = reversed(p);
        if (now != turned.contains(p.getUUID())) {
            if (now) turned.add(p.getUUID()); else turned.remove(p.getUUID());
            // The UUID is added or removed before the refresh, so onSize sees the new state.
            p.refreshDimensions(); // fires the size event below
        }
        if (now && !p.getAbilities().flying && onCeiling(p)) {
            // This runs before the tick's movement, so a player resting on the ceiling counts as
            // grounded for that tick.
            p.setOnGround(true); // standing against the ceiling counts as ground
        }
    }

    /** Flipped players see from the other end of their hitbox. */
    @SubscribeEvent
    static void onSize(EntityEvent.Size event) {
        Entity e = event.getEntity();
        if (!(e instanceof Player p) || p.level() == null) return;
        Set<UUID> turned = p.level().isClientSide() ? CLIENT_TURNED : SERVER_TURNED;
        if (!turned.contains(p.getUUID())) return;
        EntityDimensions size = event.getNewSize();
        // For example, a height of 1.8 with an eye height of 1.62 becomes an eye height of 0.18,
        // near the ceiling-side end of the hitbox.
        event.setNewSize(size.withEyeHeight(size.height() - size.eyeHeight()));
    }

    /** Reversed jumps push downward, away from the ceiling. */
    @SubscribeEvent
    static void onJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity e = event.getEntity();
        if (!reversed(e)) return;
        Vec3 v = e.getDeltaMovement();
        // The vertical speed is forced negative whatever its sign, so a reversed jump always moves
        // away from the ceiling.
        e.setDeltaMovement(v.x, -Math.abs(v.y), v.z);
    }

    /** Upside down against the ceiling and not on the ground, mining speed is multiplied by five. */
    @SubscribeEvent
    static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player p = event.getEntity();
        // Multiplying by five cancels vanilla's one-fifth mining speed while the player is not on
        // the ground.
        if (!reversed(p) || p.onGround() || !onCeiling(p)) return;
        event.setNewSpeed(event.getNewSpeed() * 5);
    }

    // ---- Arrivals: dry ground near the travel spot ----

    /**
     * A standing spot near {@code (x, z)}: two air blocks without fluid over a block with
     * collision, searched in rings out to 16 blocks; null if none is found.
     */
    public static @Nullable BlockPos floorNear(ServerLevel level, int x, int z) {
        // The search uses rings at r = 0, 4, 8, 12 and 16. Each ring steps by r, so it checks only
        // nine points with offsets of −r, 0 or r. For example, r = 4 checks dx and dz in {−4, 0,
        // 4}, and r = 0 checks only the centre.
        for (int r = 0; r <= 16; r += 4) {
            for (int dx = -r; dx <= r; dx += Math.max(1, r)) {
                for (int dz = -r; dz <= r; dz += Math.max(1, r)) {
                    // The chunk is loaded first so the block reads below see real terrain.
                    level.getChunk(Math.floorDiv(x + dx, 16), Math.floorDiv(z + dz, 16));
                    // Scan each column downward from y = 94.
                    for (int y = 94; y > level.getMinY() + 1; y--) {
                        BlockPos feet = new BlockPos(x + dx, y, z + dz);
                        if (level.getBlockState(feet).isAir()
                                && level.getBlockState(feet.above()).isAir()
                                && level.getFluidState(feet).isEmpty()
                                && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) {
                            return feet;
                        }
                    }
                }
            }
        }
        // Null means none of the 41 sampled columns had a standing spot at y 94 or below.
        return null;
    }

}
