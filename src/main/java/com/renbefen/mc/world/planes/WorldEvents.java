/*
 * Runs plane-wide timed events from the server tick: once a second each plane's event is switched
 * on or off by day/night cycle math or an operator override, and every tick the monsoon rain and
 * any falling meteors are tended. Whether an event is on lives in the shared ACTIVE map, changed
 * only through turned(), which announces the change and syncs clients in that plane. While an
 * event holds, its method acts on its own cadence (raising undead, darkening, soaking, queuing
 * meteor falls) and records eligible players in a set; at the end edge those players get a card
 * drop and the set is cleared. Meteor falls are queued in FALLING, animated one step per tick by
 * falling(), and finished by land().
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.loot.CardDropModifier;
import com.renbefen.mc.net.WorldEventPayload;
import com.renbefen.mc.world.PlaneGuard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Plane-level <b>world events</b>: conditions that hold across a whole
 * dimension at once (blood moon raising the dead, eclipse, monsoon, meteor
 * shower) rather than at a single anchor. Each is gated to its own plane.
 *
 * <p>The common shape: a server-wide {@link #ACTIVE} flag per event id, set
 * from shared cycle math plus a live operator override, flipped on/off on
 * edge (with a chat line and a client sync to everyone in the plane), then
 * tended on its own cadence while active.
 */
@EventBusSubscriber(modid = "renbefen")
public final class WorldEvents {

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private WorldEvents() {}

    /**
     * These ids key the ACTIVE map and the EventOverrides lookups, and one of them may be sent to
     * clients by sync().
     */
    public static final String BLOOD_MOON = "blood_moon";
    public static final String METEORS = "meteor_shower";
    public static final String ECLIPSE = "eclipse";
    public static final String MONSOON = "monsoon";

    /**
     * One entry per event id for the whole server, not per level, so the getters pair it with a
     * dimension check; a missing entry reads as inactive because lookups compare against
     * Boolean.TRUE.
     */
    private static final Map<String, Boolean> ACTIVE = new ConcurrentHashMap<>();

    /** Players who were present during the current blood moon. */
    private static final Set<UUID> WITNESSES = new HashSet<>();

    /** Shared cycle math: true during every Nth night. */
    static boolean night(ServerLevel level, int everyNights) {
        // floorDiv turns the clock time into a day count, e.g. time 100000 gives night 4; with
        // everyNights 5, floorMod(4, 5) is 4, which equals 5 - 1, so the result is true while it
        // is dark, while time 120000 gives 5, then 0, and false.
        long night = Math.floorDiv(level.getDefaultClockTime(), 24000L);
        return level.isDarkOutside() && Math.floorMod(night, everyNights) == everyNights - 1;
    }

    /** Whether a blood moon is active in this level. */
    public static boolean bloodMoon(ServerLevel level) {
        // The dimension check comes first because the flag is global, so any other plane reports
        // false even during a blood moon.
        return level.dimension().equals(PlaneGuard.INNISTRAD)
                && Boolean.TRUE.equals(ACTIVE.get(BLOOD_MOON));
    }

    /** Whether any world event is currently active on this level's plane. */
    public static boolean activeIn(ServerLevel level) {
        // Each plane maps only to the events it hosts; Renbefen reports true if either the meteor
        // shower or the eclipse is on.
        ResourceKey<Level> dim = level.dimension();
        if (dim.equals(PlaneGuard.INNISTRAD)) return Boolean.TRUE.equals(ACTIVE.get(BLOOD_MOON));
        if (dim.equals(PlaneGuard.RENBEFEN))
            return Boolean.TRUE.equals(ACTIVE.get(METEORS)) || Boolean.TRUE.equals(ACTIVE.get(ECLIPSE));
        if (dim.equals(PlaneGuard.IXALAN)) return Boolean.TRUE.equals(ACTIVE.get(MONSOON));
        return false;
    }

    /** Whether a meteor shower is active in this level. */
    public static boolean meteorShower(ServerLevel level) {
        // Same shape as bloodMoon: the global flag counts only inside Renbefen.
        return level.dimension().equals(PlaneGuard.RENBEFEN)
                && Boolean.TRUE.equals(ACTIVE.get(METEORS));
    }

    /**
     * Monsoon weather and meteor animation run before the once-a-second gate, so they are updated
     * every tick.
     */
    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        // Monsoon rain is checked every tick.
        monsoonWeather(server.getLevel(PlaneGuard.IXALAN));
        // Meteor falls animate every tick.
        if (!FALLING.isEmpty()) falling();
        // The per-event cadences below (100, 200, 400 and 600 ticks) are multiples of 20, so they
        // still fire even though the event methods are only reached on ticks divisible by 20.
        if (server.getTickCount() % 20 != 0) return; // once a second is plenty
        // getLevel can give null when a plane isn't loaded, so each plane is skipped on its own;
        // monsoonWeather does its own null check.
        var innistrad = server.getLevel(PlaneGuard.INNISTRAD);
        if (innistrad != null) {
            // EventOverrides can force an event outside its natural cycle.
            bloodMoon(innistrad, night(innistrad, 5)
                    || EventOverrides.forced(BLOOD_MOON, innistrad.getGameTime()));
        }
        // Renbefen hosts two events: meteor showers and eclipses.
        var renbefen = server.getLevel(PlaneGuard.RENBEFEN);
        // Meteors and eclipse are decided separately, so both can be on at once, one at night and
        // one by day.
        if (renbefen != null) {
            meteors(renbefen, night(renbefen, 6)
                    || EventOverrides.forced(METEORS, renbefen.getGameTime()));
        }
        if (renbefen != null) {
            eclipse(renbefen, day(renbefen, 10)
                    || EventOverrides.forced(ECLIPSE, renbefen.getGameTime()));
        }
        var ixalan = server.getLevel(PlaneGuard.IXALAN);
        if (ixalan != null) {
            // The monsoon uses day(), so it holds through the daylight of every fourth day unless
            // overridden.
            monsoon(ixalan, day(ixalan, 4)
                    || EventOverrides.forced(MONSOON, ixalan.getGameTime()));
        }
    }

    /** Rain and thunder levels last seen while the monsoon was active. */
    private static float lastRain = -1, lastThunder = -1;

    /**
     * Compares rain and thunder, read at partial tick 1, with the values last seen; it resends the
     * forced rain only when they change. The -1 start values guarantee a send on the first active
     * tick.
     */
    private static void monsoonWeather(ServerLevel level) {
        if (level == null || !Boolean.TRUE.equals(ACTIVE.get(MONSOON))) return;
        // Only resend the monsoon rain when the level's weather changed.
        float rain = level.getRainLevel(1), thunder = level.getThunderLevel(1);
        if (rain == lastRain && thunder == lastThunder) return;
        lastRain = rain;
        lastThunder = thunder;
        for (ServerPlayer p : level.players()) PlaneWeather.rain(p, 1f, 1f);
    }

    /** Players who stood under open sky during the current monsoon. */

    private static final Set<UUID> SOAKED = new HashSet<>();

    /**
     * turned() is true only on a flip, so with !now this branch is the end edge: real weather is
     * restored for everyone, and soaked players still in the level get a "storm" card, into the
     * inventory or dropped at their feet if it is full.
     */
    private static void monsoon(ServerLevel level, boolean now) {
        if (turned(level, MONSOON, now, "renbefen.event.monsoon.begins",
                "renbefen.event.monsoon.ends", ChatFormatting.DARK_AQUA) && !now) {
            for (ServerPlayer p : level.players()) {
                PlaneWeather.realWeather(p, level);
                if (!SOAKED.contains(p.getUUID())) continue;
                // The card roll is seeded from the player's own random source, giving a fresh
                // java.util.Random per player.
                CardDropModifier.drop("storm", new Random(p.getRandom().nextLong()))
                        .ifPresent(card -> {
                            p.sendSystemMessage(Component
                                    .translatable("renbefen.event.monsoon.braved", card.getHoverName())
                                    .withStyle(ChatFormatting.GOLD));
                            if (!p.getInventory().add(card)) p.drop(card, false);
                        });
            }
            // Clearing here means the next monsoon starts with nobody soaked.
            SOAKED.clear();
        }
        // Every 5 s: rain on everyone, mark the exposed as soaked, and a
        // one-in-three chance of lightning near each player.
        if (now && level.getServer().getTickCount() % 100 == 0) {
            for (ServerPlayer p : level.players()) {
                PlaneWeather.rain(p, 1f, 1f);
                if (p.isSpectator() || p.isCreative()
                        || com.renbefen.mc.duel.DuelManager.duelOf(p).isPresent()) continue;
                // The sky test uses the block above the player's feet, so standing under any roof
                // prevents being marked as soaked.
                if (level.canSeeSky(p.blockPosition().above())) SOAKED.add(p.getUUID());
                if (p.getRandom().nextInt(3) == 0)
                    PlaneWeather.strike(level, p, 24, 72, true);
            }
        }
    }

    /** Shared cycle math: true during every Nth day. */
    static boolean day(ServerLevel level, int everyDays) {
        // Mirror of night(): the same day count, but true only in daylight, e.g. with everyDays 10
        // on days 9, 19, 29 and so on.
        long day = Math.floorDiv(level.getDefaultClockTime(), 24000L);
        return !level.isDarkOutside() && Math.floorMod(day, everyDays) == everyDays - 1;
    }

    /** Players who were present during the current eclipse. */

    private static final Set<UUID> ECLIPSED = new HashSet<>();

    /** Renbefen's eclipse: darkness for everyone under open sky while it holds. */
    private static void eclipse(ServerLevel level, boolean now) {
        // At the end edge, players still in the level who were marked during the eclipse each roll
        // a "demonic" card.
        if (turned(level, ECLIPSE, now, "renbefen.event.eclipse.begins",
                "renbefen.event.eclipse.ends", ChatFormatting.DARK_GRAY) && !now) {
            for (ServerPlayer p : level.players()) {
                if (!ECLIPSED.contains(p.getUUID())) continue;
                CardDropModifier.drop("demonic", new Random(p.getRandom().nextLong()))
                        .ifPresent(card -> {
                            p.sendSystemMessage(Component
                                    .translatable("renbefen.event.eclipse.survived", card.getHoverName())
                                    .withStyle(ChatFormatting.GOLD));
                            if (!p.getInventory().add(card)) p.drop(card, false);
                        });
            }
            ECLIPSED.clear();
        }
        // Every 10 s: mark everyone present, darken those under open sky.
        if (now && level.getServer().getTickCount() % 200 == 0) {
            for (ServerPlayer p : level.players()) {
                // Only spectators and duelling players are skipped here, so creative players are
                // marked and darkened too.
                if (p.isSpectator() || com.renbefen.mc.duel.DuelManager.duelOf(p).isPresent()) continue;
                ECLIPSED.add(p.getUUID());
                if (level.canSeeSky(p.blockPosition().above()))
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 260, 0, true, false, true));
            }
        }
    }

    /**
     * Shared rise/set edge: flip the flag, narrate, sync — or return false
     * when nothing turned. Events differ only in their copy and in what
     * else tends them in the ticks that follow.
     */
    private static boolean turned(ServerLevel level, String id, boolean now,
                                 String risesKey, String endsKey, ChatFormatting colour) {
        // put returns the previous value, and null counts as false, so a first call with now false
        // is no edge and sends nothing. The map is updated before the loop, so each sync(p) reads
        // the new state.
        boolean was = Boolean.TRUE.equals(ACTIVE.put(id, now));
        if (was == now) return false;
        // Only players in the given level are told and synced.
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(Component.translatable(now ? risesKey : endsKey)
                    .withStyle(colour));
            sync(p);
        }
        return true;
    }

    /**
     * At the end edge, witnesses still in the level roll a "chaos" card, then both WITNESSES and
     * RAISED are cleared, so the per-player spawn cap resets for each blood moon.
     */
    private static void bloodMoon(ServerLevel level, boolean now) {
        if (turned(level, BLOOD_MOON, now, "renbefen.event.blood_moon.rises",
                "renbefen.event.blood_moon.sets", ChatFormatting.DARK_RED) && !now) {
            for (ServerPlayer p : level.players()) {
                if (!WITNESSES.contains(p.getUUID())) continue;
                CardDropModifier.drop("chaos", new Random(p.getRandom().nextLong()))
                        .ifPresent(card -> {
                            p.sendSystemMessage(Component
                                    .translatable("renbefen.event.blood_moon.survived", card.getHoverName())
                                    .withStyle(ChatFormatting.GOLD));
                            if (!p.getInventory().add(card)) p.drop(card, false);
                        });
            }
            WITNESSES.clear();
            RAISED.clear();
        }
        // Undead are raised every 600 ticks (30 s) while the blood moon holds.
        if (!now || level.getServer().getTickCount() % 600 != 0) return;
        for (ServerPlayer p : List.copyOf(level.players())) {
            if (p.isCreative() || p.isSpectator()
                    || com.renbefen.mc.duel.DuelManager.duelOf(p).isPresent()) continue;
            // A player counts as a witness even underground; spawning also needs open sky and a
            // count below MAX_RAISED.
            WITNESSES.add(p.getUUID());
            if (!level.canSeeSky(p.blockPosition().above())
                    || RAISED.getOrDefault(p.getUUID(), 0) >= MAX_RAISED) continue;
            RandomSource rng = p.getRandom();
            // A random angle on an 18-block circle, e.g. a = 0 gives x + 18, z + 0; the int cast
            // truncates toward zero, and the heightmap then supplies the surface Y for that
            // column.
            double a = rng.nextDouble() * Math.PI * 2;
            BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(p.getBlockX() + (int) (Math.cos(a) * 18),
                            0, p.getBlockZ() + (int) (Math.sin(a) * 18)));
            // An even chance of zombie or skeleton; if create yields null, the player gets no
            // spawn this round and nothing is counted.
            Monster dead = (rng.nextBoolean() ? EntityTypes.ZOMBIE : EntityTypes.SKELETON)
                    .create(level, EntitySpawnReason.EVENT);
            if (dead == null) continue;
            // The mob is centred on the block with a random yaw, given its normal spawn setup for
            // the local difficulty, and only then added to the level.
            dead.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rng.nextFloat() * 360, 0);
            dead.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
            level.addFreshEntity(dead);
            // One per 30 s, capped at 8, means a player under open sky reaches the cap after eight
            // raises, about four minutes.
            RAISED.merge(p.getUUID(), 1, Integer::sum);
        }
    }

    /**
     * The meteor end edge has no reward, so the result of turned() is ignored.
     */
    private static void meteors(ServerLevel level, boolean now) {
        turned(level, METEORS, now, "renbefen.event.meteors.begin",
                "renbefen.event.meteors.end", ChatFormatting.LIGHT_PURPLE);
        // Every 20 s each eligible player has a one-in-three chance of a meteor of their own.
        if (!now || level.getServer().getTickCount() % 400 != 0) return; // every 20 s
        for (ServerPlayer p : List.copyOf(level.players())) {
            if (p.isSpectator() || com.renbefen.mc.duel.DuelManager.duelOf(p).isPresent()
                    || p.getRandom().nextInt(3) != 0) continue;
            RandomSource rng = p.getRandom();
            // The distance d falls in [24, 64); e.g. a = π/2 and d = 40 gives an offset of about
            // (0, 40), the x part truncating to 0.
            double a = rng.nextDouble() * Math.PI * 2, d = 24 + rng.nextDouble() * 40;
            // Land 24–64 blocks from the player in a random direction.
            BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(p.getBlockX() + (int) (Math.cos(a) * d),
                            0, p.getBlockZ() + (int) (Math.sin(a) * d)));
            // Start high above the landing spot, offset in a random direction.
            double in = rng.nextDouble() * Math.PI * 2;
            // The start point is 110 blocks above the landing spot and 55 blocks to the side, so
            // the streak slants in from a random direction.
            Vec3 from = Vec3.atBottomCenterOf(at)
                    .add(Math.cos(in) * FALL_RUN, (double) FALL_HEIGHT, Math.sin(in) * FALL_RUN);
            fall(level, at, from, p.getUUID());
        }
    }

    /* ---------------- the fall itself: head, light and smoke ---------------- */

    /** One meteor's descent, animated by {@link #falling()} over {@link #FALL_TICKS} ticks. */
    private static final class Fall {
        /**
         * The player UUID is kept, not the player, so land() can look them up again and skip them
         * if they have left.
         */
        final ServerLevel level;
        final BlockPos at;
        final Vec3 from, to;
        final UUID player; // told where it landed
        int tick;

        Fall(ServerLevel level, BlockPos at, Vec3 from, UUID player) {
            this.level = level;
            this.at = at;
            this.from = from;
            // The target is half a block above the bottom centre of the landing block.
            this.to = Vec3.atBottomCenterOf(at).add(0, 0.5, 0);
            this.player = player;
        }

        /**
         * Linear interpolation clamped at 1, e.g. t = 15 is halfway along and any t of 30 or more
         * is the target.
         */
        Vec3 head(int t) { return from.lerp(to, Math.min(1, t / (double) FALL_TICKS)); }
    }

    /**
     * A fall takes 30 ticks, 1.5 s at 20 ticks per second.
     */
    static final int FALL_TICKS = 30, FALL_HEIGHT = 110, FALL_RUN = 55;
    /**
     * Filled by fall() and drained by falling() on the server tick.
     */
    private static final List<Fall> FALLING = new ArrayList<>();

    /**
     * Queues the fall and plays the launch sound at its start point; falling() moves the head from
     * the next tick on.
     */
    public static void fall(ServerLevel level, BlockPos at, Vec3 from, UUID player) {
        FALLING.add(new Fall(level, at, from, player));
        level.playSound(null, BlockPos.containing(from),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.AMBIENT, 8f, 0.5f);
    }

    /**
     * Each tick every fall advances one step and draws four samples (0, ¼, ½ and ¾ of the way)
     * between the last and new head, plus lava at the new head. At tick 30 the fall is removed
     * through the iterator, the only safe way to remove while iterating, and then landed.
     */
    private static void falling() {
        Iterator<Fall> it = FALLING.iterator();
        while (it.hasNext()) {
            Fall f = it.next();
            Vec3 was = f.head(f.tick), now = f.head(++f.tick);
            for (int i = 0; i < 4; i++) { // draw the streak between this tick and last
                Vec3 h = was.lerp(now, i / 4.0);
                f.level.sendParticles(ParticleTypes.END_ROD, true, true,
                        h.x, h.y, h.z, 2, 0.15, 0.15, 0.15, 0);
                f.level.sendParticles(ParticleTypes.FLAME, true, true,
                        h.x, h.y, h.z, 5, 0.35, 0.35, 0.35, 0.02);
                f.level.sendParticles(ParticleTypes.LARGE_SMOKE, true, true,
                        h.x, h.y, h.z, 2, 0.4, 0.4, 0.4, 0.01);
            }
            f.level.sendParticles(ParticleTypes.LAVA, true, true,
                    now.x, now.y, now.z, 2, 0.3, 0.3, 0.3, 0);
            if (f.tick < FALL_TICKS) continue;
            it.remove();
            land(f);
        }
    }

    /** The meteor lands: explosion effects, a magma block and a glowing card drop. */
    private static void land(Fall f) {
        ServerLevel level = f.level;
        BlockPos at = f.at;
        // If the spot isn't loaded the landing does nothing at all: no effects, block, card or
        // message. The fall has already left the queue.
        if (!level.isLoaded(at)) return; // landing spot not loaded
        // The effects are centred on the block and one block up.
        double x = at.getX() + 0.5, y = at.getY() + 1, z = at.getZ() + 0.5;
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, true, true,
                x, y, z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LAVA, true, true, x, y, z, 24, 1.2, 0.6, 1.2, 0);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, true, true,
                x, y, z, 14, 1.0, 0.4, 1.0, 0.02);
        // After the sound, the block beneath turns to magma only if it is solid, so air or liquid
        // below is left as it is.
        level.playSound(null, at, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.AMBIENT, 6f, 0.6f);
        // Scorch the solid ground beneath the impact.
        if (level.getBlockState(at.below()).isSolid())
            level.setBlockAndUpdate(at.below(), Blocks.MAGMA_BLOCK.defaultBlockState());
        // The "beyond" card, if one is rolled, appears as a glowing item half a block above the
        // landing Y.
        CardDropModifier.drop("beyond", new Random(level.getRandom().nextLong())).ifPresent(card -> {
            ItemEntity item = new ItemEntity(level, x, at.getY() + 0.5, z, card);
            item.setGlowingTag(true);
            level.addFreshEntity(item);
        });
        // The coordinate message goes only to the player the meteor was rolled for, and only if
        // they are online and still in the same level.
        if (level.getServer().getPlayerList().getPlayer(f.player)
                instanceof ServerPlayer p && p.level() == level) {
            p.sendSystemMessage(Component.translatable("renbefen.event.meteors.fell",
                    at.getX(), at.getZ()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Whether any meteor is still falling. */
    public static boolean meteorsFalling() { return !FALLING.isEmpty(); }

    /** Most undead raised per player during one blood moon. */
    static final int MAX_RAISED = 8;
    /**
     * Counts undead raised per player for the current blood moon; bloodMoon() compares these
     * counts with MAX_RAISED and clears them at the end edge.
     */
    private static final Map<UUID, Integer> RAISED = new ConcurrentHashMap<>();

    /* ---------------- events sync: the sky belongs to the client too ---------------- */

    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Sending a sync on a dimension change and on login keeps the client's event state matched
        // to the level it is now in.
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    /** Push the owning event to one player; skip clients without our channel. */
    static void sync(ServerPlayer p) {
        // Only a blood moon or a meteor shower maps to an id here, each checked against the
        // player's current level; any other case sends an empty id.
        String id = p.level() instanceof ServerLevel l
                ? (bloodMoon(l) ? BLOOD_MOON : meteorShower(l) ? METEORS : "") : "";
        // The payload goes only to connected clients that registered the WorldEventPayload
        // channel; others are skipped without error.
        if (p.connection != null && p.connection.hasChannel(WorldEventPayload.TYPE))
            PacketDistributor.sendToPlayer(p, new WorldEventPayload(id));
    }
}
