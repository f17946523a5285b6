/*
 * Keeps wandering mages walking past players in Renbefen and plane biomes. Every CHECK ticks,
 * onTick visits each player in random order. look() compares the roaming mages within NEAR blocks
 * against the count MageRoad.wanted gives for the biome and the number of nearby players. A
 * surplus is thinned, removing unseen, distant mages first. A shortfall is met through arrive():
 * spot() picks an out-of-sight ground position, pastThe() picks a destination beside the player,
 * and the new mages walk from one to the other. NEXT holds each player's earliest game time for
 * the next arrival.
 */
package com.renbefen.mc.world;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.core.npc.MageRoad;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "renbefen")
public final class MageRoads {
    public static final int RENBEFEN = 2, PLANE = 1, NEAR = 96, NEAR_Y = 48;
    /**
     * Spawn distance band, from min up to max blocks, plus the radius around any watcher that a
     * spawn spot must stay outside.
     */
    public record Reach(int min, int max, int noCloser) {}
    public static final Reach ROAD = new Reach(48, 72, 32);

    public static final int FROM_MIN = 48, FROM_MAX = 72;
    static final int CHECK = 200;
    static final int ARRIVAL_GAP = 400;
    static final int SLACK = 2;
    static final int NO_CLOSER = 32;
    static final int THIN_AT_ONCE = 4;

    static final TagKey<Biome> IS_RENBEFEN = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("renbefen", "is_renbefen"));
    static final TagKey<Biome> IS_PLANE = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("renbefen", "is_plane"));

    /**
     * Player UUID mapped to the game time before which no more mages arrive for that player. An
     * entry is written only when an arrival actually spawned something.
     */
    private static final Map<UUID, Long> NEXT = new ConcurrentHashMap<>();

    private MageRoads() {}

    @SubscribeEvent
    static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel sl) || sl.players().isEmpty()) return;
        // Adding the dimension id's hash offsets the 200-tick cycle per dimension, so levels run
        // their checks on different ticks. floorMod keeps the result non-negative when the hash is
        // negative.
        if (Math.floorMod(sl.getGameTime() + sl.dimension().identifier().hashCode(), CHECK) != 0) return;
        double rate = rate();
        // One seeded Random is shared by this pass's shuffle and by every spawn roll it makes.
        Random rng = new Random(sl.getRandom().nextLong());
        List<ServerPlayer> players = new ArrayList<>(sl.players());
        Collections.shuffle(players, rng);
        for (ServerPlayer p : players) look(sl, p, rate, rng);
    }

    private static double rate() {
        // Falls back to a rate of 1.0 when the config is read before it has loaded.
        try { return RenbefenConfig.MAGE_SPAWN_RATE.get(); } catch (IllegalStateException notLoaded) { return 1.0; }
    }

    public static int base(Holder<Biome> biome) {
        if (biome.is(IS_RENBEFEN)) return RENBEFEN;
        if (biome.is(IS_PLANE)) return PLANE;
        return 0;
    }

    static void look(ServerLevel sl, ServerPlayer p, double rate, Random rng) {
        // Spectators, dead players and players in a duel neither draw nor thin mages.
        if (p.isSpectator() || !p.isAlive() || DuelManager.duelOf(p).isPresent()) return;
        int base = base(sl.getBiome(p.blockPosition()));
        if (base == 0) return;
        // Counts the player plus every non-spectator within NEAR blocks horizontally. Height is
        // ignored.
        int together = 1 + (int) sl.players().stream()
                .filter(o -> o != p && !o.isSpectator() && flat(o.position(), p.position()) <= NEAR).count();
        int want = MageRoad.wanted(base, together, rate);
        List<WanderingMage> road = onTheRoad(sl, p);

        // SLACK gives headroom: with want 3, thinning starts only at 6 mages, and 7 mages would
        // remove 2.
        if (road.size() > want + SLACK) {
            thin(sl, p, road, road.size() - want - SLACK);
            return;
        }

        if (road.size() >= want) return;
        long now = sl.getGameTime();
        long next = NEXT.getOrDefault(p.getUUID(), 0L);
        // next can be at most now + ARRIVAL_GAP when written. A larger gap means the game clock
        // has moved back, so the cooldown is cleared rather than left to block arrivals.
        if (next - now > ARRIVAL_GAP) next = 0;
        if (now < next) return;
        // When mages are already present, an arrival goes ahead on only one check in three.
        if (!road.isEmpty() && rng.nextInt(3) != 0) return;
        // When at least two mages are missing, one arrival in four brings a pair.
        int two = want - road.size() >= 2 && rng.nextInt(4) == 0 ? 2 : 1;
        if (!arrive(sl, p, two, rng).isEmpty()) NEXT.put(p.getUUID(), now + ARRIVAL_GAP);
    }

    public static List<WanderingMage> onTheRoad(ServerLevel sl, ServerPlayer p) {
        // The box is a coarse query of NEAR horizontally and NEAR_Y vertically. The predicate then
        // trims it to a horizontal circle and excludes mages that don't roam or are in a duel.
        AABB around = new AABB(p.blockPosition()).inflate(NEAR, NEAR_Y, NEAR);
        List<UUID> dueling = DuelManager.duelingMages();
        return sl.getEntitiesOfClass(WanderingMage.class, around,
                m -> m.roams() && !dueling.contains(m.getUUID()) && flat(m.position(), p.position()) <= NEAR);
    }

    private static double flat(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Only travellers without required persistence qualify, and only when no player can see them
     * and no player is within NO_CLOSER. The farthest go first, and one call removes at most
     * THIN_AT_ONCE.
     */
    static void thin(ServerLevel sl, ServerPlayer p, List<WanderingMage> road, int extra) {
        List<WanderingMage> may = new ArrayList<>(road.stream()
                .filter(m -> m.traveller() && !m.isPersistenceRequired()
                        && !seen(sl, m.position())
                        && !playerWithin(sl, m.position(), NO_CLOSER)).toList());
        may.sort(Comparator.comparingDouble((WanderingMage m) -> m.distanceToSqr(p)).reversed());
        for (int i = 0; i < Math.min(Math.min(extra, THIN_AT_ONCE), may.size()); i++) may.get(i).discard();
    }

    /**
     * Uses the default ROAD reach, with every player in the level as a watcher.
     */
    public static List<WanderingMage> arrive(ServerLevel sl, ServerPlayer p, int count, Random rng) {
        return arrive(sl, p, count, rng, ROAD, sl.players());
    }

    public static List<WanderingMage> arrive(ServerLevel sl, ServerPlayer p, int count, Random rng,
                                             Reach reach, List<? extends ServerPlayer> watchers) {
        List<WanderingMage> came = new ArrayList<>();
        // No usable spot means no mages at all; the returned list is empty.
        BlockPos at = spot(sl, p, rng, reach, watchers);
        if (at == null) return came;
        BlockPos to = pastThe(sl, p, at, rng);
        for (int i = 0; i < count; i++) {
            // The first mage stands on the chosen spot and any others stand next to it. If no
            // neighbouring spot is found, the group is cut short.
            BlockPos stand = i == 0 ? at : beside(sl, at, rng);
            if (stand == null) break;
            WanderingMage mage = ModRegistries.WANDERING_MAGE.get().create(sl, EntitySpawnReason.NATURAL);
            if (mage == null) break;
            // Turns the direction from the stand to the player into a yaw that faces the player:
            // atan2 is converted to degrees, minus 90.
            float yaw = (float) (Mth.atan2(p.getZ() - stand.getZ(), p.getX() - stand.getX()) * (180.0F / (float) Math.PI)) - 90.0f;
            mage.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, yaw, 0.0f);
            mage.finalizeSpawn(sl, sl.getCurrentDifficultyAt(stand), EntitySpawnReason.NATURAL, null);
            // All mages in the group head for the same destination.
            mage.travels();
            mage.headFor(to);
            sl.addFreshEntity(mage);
            came.add(mage);
        }
        return came;
    }

    /**
     * Makes 16 random tries at an angle around the player and a distance in [min, max); with ROAD
     * that is 48 to 72 blocks. Rejected candidates are non-ground, within noCloser of any watcher,
     * or visible to a watcher. A candidate standing on dirt path is returned at once. Otherwise
     * the first acceptable one is used, or null if none is.
     */
    static @Nullable BlockPos spot(ServerLevel sl, ServerPlayer p, Random rng, Reach reach,
                                   List<? extends ServerPlayer> watchers) {
        BlockPos fit = null;
        for (int i = 0; i < 16; i++) {
            double a = rng.nextDouble() * Math.PI * 2, d = reach.min() + rng.nextDouble() * (reach.max() - reach.min());
            BlockPos g = ground(sl, Mth.floor(p.getX() + Math.cos(a) * d), Mth.floor(p.getZ() + Math.sin(a) * d), p.getBlockY());
            if (g == null || within(watchers, net.minecraft.world.phys.Vec3.atBottomCenterOf(g), reach.noCloser())) continue;
            if (seen(sl, net.minecraft.world.phys.Vec3.atBottomCenterOf(g), watchers)) continue;
            if (sl.getBlockState(g.below()).is(Blocks.DIRT_PATH)) return g;
            if (fit == null) fit = g;
        }
        return fit;
    }

    /**
     * Returns null for chunks that are not entity-ticking.
     */
    static @Nullable BlockPos ground(ServerLevel sl, int x, int z, int nearY) {
        if (!sl.isPositionEntityTicking(new BlockPos(x, nearY, z))) return null;
        // Layered dimensions are scanned outward from nearY in the order 0, +1, −1, +2, −2 and so
        // on up to ±12, because a heightmap top would land on the upper layer.
        if (layered(sl)) {
            for (int d = 0; d <= 12; d++) for (int sign : new int[] { 1, -1 }) {
                BlockPos at = new BlockPos(x, nearY + d * sign, z);
                if (standable(sl, at)) return at;
                if (d == 0) break;
            }
            return null;
        }
        BlockPos top = sl.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
        // Elsewhere the heightmap top is used, but only within 32 blocks of nearY vertically.
        return Math.abs(top.getY() - nearY) <= 32 && standable(sl, top) ? top : null;
    }

    static boolean layered(ServerLevel sl) {
        return sl.dimension().equals(PlaneGuard.NEW_PHYREXIA) || sl.dimension().equals(PlaneGuard.PYRULEA);
    }

    /**
     * The spot needs spawn placement rules to pass, no fluid in the block below, and room for the
     * mage's spawn box centred on the block.
     */
    static boolean standable(ServerLevel sl, BlockPos feet) {
        EntityType<WanderingMage> type = ModRegistries.WANDERING_MAGE.get();
        return SpawnPlacements.isSpawnPositionOk(type, sl, feet)
                && sl.getFluidState(feet.below()).isEmpty()
                && sl.noCollision(type.getSpawnAABB(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5));
    }

    private static @Nullable BlockPos beside(ServerLevel sl, BlockPos at, Random rng) {
        for (int i = 0; i < 8; i++) {
            // Tries 8 offsets of −2 to +2 on each axis, rejecting the anchor itself and any spot
            // more than 2 blocks up or down.
            BlockPos g = ground(sl, at.getX() + rng.nextInt(5) - 2, at.getZ() + rng.nextInt(5) - 2, at.getY());
            if (g != null && !g.equals(at) && Math.abs(g.getY() - at.getY()) <= 2) return g;
        }
        return null;
    }

    /**
     * Rotates the vector from the spawn to the player by 90° and goes 6–14 blocks along it, to a
     * random side, so mages pass beside the player rather than walking into them. Example: spawn
     * 60 blocks west, side 10, gives a point 10 blocks along +z from the player. len is kept at
     * least 1 so the division is safe when the spawn sits on the player.
     */
    static BlockPos pastThe(ServerLevel sl, ServerPlayer p, BlockPos from, Random rng) {
        double dx = p.getX() - from.getX(), dz = p.getZ() - from.getZ();
        double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        double side = (6 + rng.nextInt(9)) * (rng.nextBoolean() ? 1 : -1);
        int x = Mth.floor(p.getX() - dz / len * side), z = Mth.floor(p.getZ() + dx / len * side);
        BlockPos g = ground(sl, x, z, p.getBlockY());
        // If no ground is found there, the player's own block becomes the destination.
        return g != null ? g : p.blockPosition();
    }

    private static boolean playerWithin(ServerLevel sl, net.minecraft.world.phys.Vec3 at, double r) {
        return within(sl.players(), at, r);
    }

    private static boolean within(java.util.List<? extends ServerPlayer> players, net.minecraft.world.phys.Vec3 at, double r) {
        // The test is strict, so a player at exactly r does not count.
        for (ServerPlayer o : players) if (o.position().distanceToSqr(at) < r * r) return true;
        return false;
    }

    public static boolean seen(ServerLevel sl, net.minecraft.world.phys.Vec3 feet) {
        return seen(sl, feet, sl.players());
    }

    /**
     * Returns true if any player has an unobstructed line of sight to either point, 1.0 or 1.7
     * above the feet, within 160 blocks and inside the view cone.
     */
    public static boolean seen(ServerLevel sl, net.minecraft.world.phys.Vec3 feet, Iterable<? extends ServerPlayer> who) {
        for (ServerPlayer o : who) {
            net.minecraft.world.phys.Vec3 eye = o.getEyePosition();
            for (double up : new double[] { 1.0, 1.7 }) {
                net.minecraft.world.phys.Vec3 at = feet.add(0, up, 0);
                net.minecraft.world.phys.Vec3 to = at.subtract(eye);
                double d = to.length();
                // The higher point is hardly farther away, so the player's check ends here and the
                // next player is tested.
                if (d > 160) break;
                if (d < 1e-3) continue;
                // Points whose unit direction has a dot product below 0.42 with the look vector
                // are outside the view cone.
                if (o.getViewVector(1.0f).dot(to.scale(1 / d)) < 0.42) continue;
                // The ray uses visual block shapes and ignores fluids. A MISS means nothing blocks
                // the view.
                if (sl.clip(new net.minecraft.world.level.ClipContext(eye, at,
                        net.minecraft.world.level.ClipContext.Block.VISUAL,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, o)).getType()
                        == net.minecraft.world.phys.HitResult.Type.MISS) return true;
            }
        }
        return false;
    }
}
