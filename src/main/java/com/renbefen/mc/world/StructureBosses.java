/*
 * Spawns a data-assigned boss mage inside structures as players walk through them. Each player is
 * checked on a staggered 40-tick cycle. For every structure at their feet, one holder is chosen by
 * hashing the structure id and start chunk, and the spawn is skipped if the player beat that boss
 * or the boss already exists nearby or in a duel. seat picks where the boss stands and what it
 * guards, and spawn creates the WanderingMage there, moved beside that spot by standBeside.
 * Nothing is stored between ticks, so a seat of LATER just means the next check tries again.
 */
package com.renbefen.mc.world;

import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.progress.BossProgress;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.structure.OrazcaStructure;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A named boss waits to be found: when a player stands inside a structure that
 * a boss holds, that boss's mage is spawned there.
 *
 * <p>Which boss holds which place is data; a boss the player has already beaten
 * is not spawned again for them. A place held by several bosses picks one boss
 * per location, derived from the structure id and its start chunk, so the same
 * location always names the same boss.
 */
@EventBusSubscriber(modid = "renbefen")
public final class StructureBosses {

    private StructureBosses() {}

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // Adding the entity id staggers the work so players do not all check on the same tick; a
        // player with id 7 runs when tickCount mod 40 is 33. Spectators never trigger a spawn.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || (player.tickCount + player.getId()) % 40 != 0
                || player.isSpectator()) {
            return;
        }
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        Registry<Structure> registry =
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // A player can stand in several overlapping structures; each is handled on its own, so
        // more than one boss may spawn on a single check.
        for (var entry : level.structureManager().getAllStructuresAt(pos).keySet()) {
            Identifier id = registry.getKey(entry);
            if (id == null) {
                continue;
            }
            List<BossDef> holders = RenbefenData.bossesHolding(id.toString());
            if (holders.isEmpty()) {
                continue;
            }
            // The earlier lookup only says the position lies within the structure's reach; this
            // finds the start with a piece at the position, and an invalid start means the player
            // is inside none of its pieces.
            StructureStart start = level.structureManager().getStructureWithPieceAt(pos, entry);
            if (!start.isValid()) {
                continue;
            }
            // The key joins the structure id and its packed start chunk, so it stays the same for
            // one location across ticks. floorMod keeps the index in range when hashCode is
            // negative: hash -7 with three holders gives index 2.
            String location = id + "@" + start.getChunkPos().pack();
            BossDef boss = holders.get(Math.floorMod(location.hashCode(), holders.size()));
            // The search area is the structure's box grown by 16 blocks each way, so a mage that
            // has wandered a little outside still counts as present.
            if (BossProgress.beaten(player, boss) || present(level, boss, AABB.of(start.getBoundingBox()).inflate(16))) {
                continue;
            }
            // LATER means chunks under the structure are not loaded yet and NONE means no spot was
            // found; both are skipped and retried on the player's next check, since nothing is
            // recorded.
            Seat seat = seat(level, start, entry);
            if (seat != Seat.LATER && seat != Seat.NONE) {
                spawn(level, boss, seat, id);
            }
        }
    }

    /** Is this boss already here - within the area, or in a duel anywhere? */
    public static boolean present(ServerLevel level, BossDef boss, AABB area) {
        // Mages inside the area are matched on boss id; a mage with no boss never matches.
        if (!level.getEntitiesOfClass(WanderingMage.class, area, wanderer -> wanderer.boss().filter(b -> b.is(boss.id())).isPresent())
                .isEmpty()) {
            return true;
        }
        // A dueling mage may have left the area or the level, so each dueling UUID is looked up in
        // every level before the boss counts as absent.
        for (UUID mage : DuelManager.duelingMages()) {
            for (ServerLevel l : level.getServer().getAllLevels()) {
                if (l.getEntity(mage) instanceof WanderingMage m
                        && m.boss().filter(b -> b.is(boss.id())).isPresent()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Where the boss should stand, and the container it guards, if any. */
    record Seat(BlockPos at, BlockPos chest) {

        /**
         * NONE and LATER hold equal values, so callers must tell them apart by reference, as
         * onPlayerTick does with != rather than equals.
         */
        static final Seat NONE = new Seat(BlockPos.ZERO, null);
        static final Seat LATER = new Seat(BlockPos.ZERO, null);
    }

    /**
     * Every chunk the bounding box spans must be loaded, because their block entities are walked;
     * the first missing chunk returns LATER at once.
     */
    private static Seat seat(ServerLevel level, StructureStart start, Structure structure) {
        if (structure instanceof OrazcaStructure) {
            // Orazca structures seat the boss four blocks east of the great hall position and
            // guard that position; without a hall the structure gets no boss.
            return OrazcaStructure.greatHall(start)
                    .map(h -> new Seat(h.relative(Direction.EAST, 4), h))
                    .orElse(Seat.NONE);
        }
        // the boss holds the vault, or else the chest nearest the middle, or
        // at least the heart of the box
        BoundingBox box = start.getBoundingBox();
        BlockPos middle = box.getCenter();
        BlockPos best = null;
        BlockPos vault = null;
        // >> 4 turns block coordinates into chunk coordinates, rounding down for negatives too: x
        // from -1 to 20 spans chunks -1 to 1.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    return Seat.LATER;
                }
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    // Edge chunks also hold block entities outside the structure, so only those
                    // inside the box count.
                    if (!box.isInside(be.getBlockPos())) {
                        continue;
                    }
                    if (be instanceof VaultBlockEntity) {
                        // If several vaults exist, the last one visited wins.
                        vault = be.getBlockPos();
                    }
                    // On equal distance the chest found first is kept.
                    if (be instanceof ChestBlockEntity && (best == null || be.getBlockPos().distSqr(middle) < best.distSqr(middle))) {
                        best = be.getBlockPos();
                    }
                }
            }
        }
        if (vault != null) {
            return new Seat(vault, vault);
        }
        if (best != null) {
            return new Seat(best, best);
        }
        // no vault, no chest: stand in the heart, over a floor
        for (int y = box.minY() + 1; y < box.maxY(); y++) {
            BlockPos p = new BlockPos(middle.getX(), y, middle.getZ());
            if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
                    && level.getBlockState(p.below()).isSolid()) {
                return new Seat(p, null);
            }
        }
        return Seat.NONE;
    }

    private static void spawn(ServerLevel level, BossDef boss, Seat seat, Identifier structure) {
        // create can return null, in which case nothing is spawned.
        WanderingMage mage = ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.STRUCTURE);
        if (mage == null) {
            return;
        }
        BlockPos stand = standBeside(level, seat.at());
        // Adding 0.5 centres the mage on the block.
        mage.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0, 0);
        if (seat.chest() != null) {
            mage.guardLair(seat.chest(), 5, false);
        }
        // If assignment fails, the mage is dropped before it is ever added to the level, so
        // nothing appears and the next check tries again.
        if (!mage.assignBoss(boss, new Random(level.getRandom().nextLong()))) {
            return;
        }
        mage.setHomeTo(stand, 6);
        level.addFreshEntity(mage);
        RenbefenMod.LOGGER.info("{} holds {} at {}", boss.name(), structure, stand);
    }

    /** The nearest clear floor space beside the position, not on top of it. */
    private static BlockPos standBeside(ServerLevel level, BlockPos p) {
        // Searches growing squares of radius 0 to 3 around p, from two blocks below to two above,
        // returning the first two-high air gap over a solid block; at r = 0 only p's own column is
        // tried.
        for (int r = 0; r <= 3; r++) {
            for (BlockPos q : BlockPos.betweenClosed(
                    p.offset(-r, -2, -r), p.offset(r, 2, r))) {
                // Cells above p in its own column are skipped so the mage is not put on top of the
                // guarded block.
                if (q.getX() == p.getX() && q.getZ() == p.getZ() && q.getY() > p.getY()) {
                    continue;
                }
                if (level.getBlockState(q).isAir() && level.getBlockState(q.above()).isAir()
                        && level.getBlockState(q.below()).isSolid()) {
                    // betweenClosed yields one reused mutable position, so the hit is copied
                    // before returning.
                    return q.immutable();
                }
            }
        }
        // When nothing fits within radius 3, the block straight above p is used.
        return p.above();
    }
}
