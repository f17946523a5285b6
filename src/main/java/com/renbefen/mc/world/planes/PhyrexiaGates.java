/*
 * Guards descents between New Phyrexia's spheres and places boss mages at their posts. Once a
 * second per player, the tick handler records the sphere the player is in, but only while they are
 * grounded or swimming. A move to a lower-ordinal sphere out of one whose gatekeeper the player
 * has not beaten teleports them back to that sphere's way down. Every other second it calls
 * post(). post() asks ensure() to spawn the gatekeeper at the way down while a nearby player still
 * needs to beat it. It also places the sphere's rush boss at the heart. ensure() spawns only in
 * loaded chunks near a player when no copy of the boss is already close.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.BossBattles;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.progress.BossProgress;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.PlaneGuard;
import com.renbefen.mc.world.StructureBosses;

import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The gates between New Phyrexia's spheres. A sphere with a gatekeeper lets a player go
 * down out of it only once that boss is beaten; otherwise the player is sent back to the
 * sphere's way down. The gatekeepers and rush bosses are seated at their posts while
 * players are near.
 */
@EventBusSubscriber(modid = "renbefen")
public final class PhyrexiaGates {
    private PhyrexiaGates() {}

    /** How near a player must be for a post to be manned. */
    private static final double POST_RANGE = 96.0;

    /**
     * Last sphere each player was seen in while grounded; cleared when they leave the plane, so
     * re-entering starts with no previous sphere and cannot count as a descent.
     */
    private static final Map<UUID, PhyrexiaSpheres.Sphere> LAST = new ConcurrentHashMap<>();

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.tickCount % 20 != 0) return;

        // Runs before the dimension test, so rush tracking is checked on every plane.
        BossBattles.checkRushLeft(player);

        if (!player.level().dimension().equals(PlaneGuard.NEW_PHYREXIA)) {
            LAST.remove(player.getUUID());
            return;
        }
        if (player.getBlockY() < PhyrexiaSpheres.BASE) return;

        ServerLevel level = player.level();
        PhyrexiaSpheres.Sphere here = PhyrexiaSpheres.sphereAt(player.getBlockY());

        // a move to a sphere of lower ordinal is a descent; it is only measured on the
        // ground or in water, never mid-fall
        if (player.onGround() || player.isInWater()) {
            // put returns the previous sphere; on the first grounded check it is null and no gate
            // applies.
            PhyrexiaSpheres.Sphere left = LAST.put(player.getUUID(), here);
            // Example: leaving a sphere of ordinal 3 and landing in ordinal 2 is a descent;
            // creative and spectator players pass freely.
            if (left != null && here.ordinal() < left.ordinal()
                    && !player.isCreative() && !player.isSpectator()) {
                Optional<BossDef> gate = RenbefenData.gatekeeper(left.id);
                if (gate.isPresent() && !BossProgress.beaten(player, gate.get())) {
                    // Restoring the upper sphere keeps the next check comparing against it, so the
                    // gate keeps holding until the boss is beaten.
                    LAST.put(player.getUUID(), left); // they did not cross: still above
                    sendBack(level, player, left, gate.get());
                    return;
                }
            }
        }

        // This runs inside the once-a-second check, so posts are refreshed on every second pass,
        // every 40 ticks.
        if (player.tickCount % 40 == 0) post(level, player, here);
    }

    private static void sendBack(ServerLevel level, ServerPlayer player,
                                 PhyrexiaSpheres.Sphere gated, BossDef gate) {
        // back to the way down of the gated sphere, two blocks off it
        int[] e = PhyrexiaSpheres.wayDown(gated, player.getBlockX(), player.getBlockZ());
        // The landing spot is 2 blocks toward negative x from the exit, searched vertically for
        // footing by standable().
        BlockPos at = standable(level, e[0] - 2, e[1], e[2]);
        player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), true);
        // Resetting fall distance stops a teleport made mid-drop from dealing fall damage on
        // landing.
        player.fallDistance = 0;
        player.sendSystemMessage(Component.translatable("renbefen.boss.gate_closed",
                gate.name(),
                Component.translatable("biome.renbefen.new_phyrexia." + gated.id))
                .withStyle(ChatFormatting.RED));
    }

    private static void post(ServerLevel level, ServerPlayer player, PhyrexiaSpheres.Sphere here) {
        // the sphere's gatekeeper is seated at the way down while anyone near it has yet
        // to beat them
        Optional<BossDef> gate = RenbefenData.gatekeeper(here.id);
        // The seedcore is skipped even when a gatekeeper is defined for it.
        if (gate.isPresent() && !here.equals(PhyrexiaSpheres.Sphere.SEEDCORE)) {
            int[] e = PhyrexiaSpheres.wayDown(here, player.getBlockX(), player.getBlockZ());
            // Distances are compared squared: within 96 blocks means a squared distance below
            // 9216.
            boolean needed = level.players().stream().anyMatch(
                    p -> p.distanceToSqr(e[0], e[1], e[2]) < POST_RANGE * POST_RANGE
                            && !BossProgress.beaten(p, gate.get()));
            if (needed) ensure(level, gate.get(), e);
        }
        // the sphere's rush boss is seated at the heart
        Optional<BossDef> rush = RenbefenData.rushIn(here.id);
        // The rush boss is seated whenever one is defined, whoever has beaten it.
        if (rush.isPresent()) ensure(level, rush.get(), PhyrexiaSpheres.heartSeat());
    }

    private static void ensure(ServerLevel level, BossDef boss, int[] at) {
        BlockPos pos = new BlockPos(at[0], at[1], at[2]);
        if (!level.isLoaded(pos)) return; // never force-load a post
        if (level.players().stream()
                .noneMatch(p -> p.distanceToSqr(at[0], at[1], at[2]) < POST_RANGE * POST_RANGE)) {
            return; // nobody near
        }
        // A one-block box around the post grown by 24, 16, 24 spans 49 × 33 × 49 blocks; a boss
        // already in it blocks a second spawn.
        if (StructureBosses.present(level, boss, new AABB(pos)
                .inflate(24, 16, 24))) return;
        WanderingMage mage = ModRegistries.WANDERING_MAGE.get()
                .create(level, EntitySpawnReason.EVENT);
        if (mage == null) return;
        BlockPos stand = standable(level, at[0], at[1], at[2]);
        mage.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 270.0f, 0.0f);
        // If the boss cannot be assigned, the mage is dropped before it is ever added to the
        // level.
        if (!mage.assignBoss(boss, new Random(level.getRandom().nextLong()))) return;
        // Anchors the mage to its post with a home radius of 4.
        mage.setHomeTo(stand, 4);
        level.addFreshEntity(mage);
        RenbefenMod.LOGGER.info("New Phyrexia: {} takes their post at {}", boss.name(),
                stand);
    }

    /** The nearest spot within 12 blocks up or down with two air blocks over a solid one,
     *  else just above the given block. */
    static BlockPos standable(Level level, int x, int y, int z) {
        // Tests y + 1 first, then alternates above and below: for y = 64 the order is 65, 66, 64,
        // 67, 63, out to 77 and 53.
        for (int d = 0; d <= 12; d++) {
            for (int sign : new int[] {1, -1}) {
                BlockPos p = new BlockPos(x, y + 1 + sign * d, z);
                if (level.getBlockState(p).isAir()
                        && level.getBlockState(p.above()).isAir()
                        && level.getBlockState(p.below()).isSolid()) {
                    return p;
                }
                // At d = 0 both signs give the same block, so the second test is skipped.
                if (d == 0) break;
            }
        }
        return new BlockPos(x, y + 1, z);
    }
}
