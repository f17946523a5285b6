/*
 * Opens the Seedcore shaft in New Phyrexia once any player has beaten every boss assigned to that
 * plane. bossBeaten checks each win and calls begin. begin marks the saved State opened, points
 * its cursor at the shaft's foot and force-loads the shaft's chunks. The server tick then clears
 * three layers per tick upward until it passes the level's top, when finish sets the cursor back
 * to idle, releases the chunks and sets off a closing display. State lives in the overworld's
 * saved data, so carving resumes after a restart. The static held flag only records whether chunks
 * are forced in this session.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.core.world.SeedcoreShaft;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.progress.BossProgress;
import com.renbefen.mc.world.PlaneGuard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Seedcore breach: once a player has beaten every boss of New Phyrexia, the shaft
 * is carved open from its foot upward, a few layers per tick, with explosions along the way.
 */
@EventBusSubscriber(modid = "renbefen")
public final class SeedcoreBreach {
    private SeedcoreBreach() {}

    /**
     * Plane id compared with BossDef.plane to pick this plane's bosses.
     */
    static final String PLANE = "new_phyrexia";
    /** Layers carved per tick – the eruption takes a few seconds to run its course. */
    static final int LEVELS_PER_TICK = 3;
    /**
     * Held only in memory, so it reads false after a restart and onTick then forces the chunks
     * again.
     */
    private static boolean held;

    /** Saved breach state: whether it has opened, and the next layer to carve. */
    public static final class State extends SavedData {
        /**
         * Both fields are saved, so a half-carved shaft resumes from the same layer.
         */
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.fieldOf("opened").forGetter(s -> s.opened),
                Codec.INT.fieldOf("next").forGetter(s -> s.next)
        ).apply(i, State::new));
        public static final SavedDataType<State> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("renbefen", "seedcore_breach"), State::new, CODEC);

        /**
         * Once set by begin it is never cleared, so later wins only replay the small blast.
         */
        boolean opened;
        /** Next layer to carve, or {@link Integer#MIN_VALUE} when idle. */
        int next = Integer.MIN_VALUE;

        /**
         * Fresh state: not opened and idle.
         */
        public State() {}
        State(boolean opened, int next) {
            this.opened = opened;
            this.next = next;
        }

        public boolean opened() {
            return opened;
        }

        public boolean carving() {
            return next != Integer.MIN_VALUE;
        }
    }

    /** The breach state, kept in the overworld's data storage. */
    public static State state(MinecraftServer server) {
        // Always stored in the overworld whatever the plane; computeIfAbsent creates the default
        // state on first use.
        return server.overworld().getDataStorage().computeIfAbsent(State.TYPE);
    }

    /** The plane's bosses, straight from the data files. */
    static List<BossDef> bosses() {
        // Re-filtered from the data on every call rather than cached.
        return RenbefenData.bosses().stream().filter(b -> PLANE.equals(b.plane())).toList();
    }

    /** Whether {@code p} has beaten every boss of the plane. */
    public static boolean allBeaten(ServerPlayer p) {
        List<BossDef> all = bosses();
        // An empty list gives false, so a plane with no bosses defined never opens.
        return !all.isEmpty() && all.stream().allMatch(b -> BossProgress.beaten(p, b));
    }

    /** On a boss win: if {@code p} has now beaten every boss of the plane, opens the way. */
    public static void bossBeaten(ServerPlayer p, BossDef boss) {
        // Wins on other planes are ignored.
        if (!PLANE.equals(boss.plane())) return;
        if (allBeaten(p)) begin(p);
    }

    /** Starts the eruption, or only replays a smaller blast if the breach is already open. */
    public static void begin(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        ServerLevel level = server.getLevel(PlaneGuard.NEW_PHYREXIA);
        // If the plane isn't loaded nothing happens and the saved state is left untouched.
        if (level == null) return;
        State st = state(server);
        int foot = SeedcoreShaft.bottom();
        // Once opened, even while still carving, begin only sends the open message with a
        // four-burst blast and one explosion sound, and carving is not restarted.
        if (st.opened) {
            p.sendSystemMessage(Component.translatable("renbefen.seedcore.breach_open").withStyle(ChatFormatting.GOLD));
            blast(level, 0, foot, 0, 4);
            rumble(level, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
            return;
        }
        st.opened = true;
        st.next = foot;
        // Marked dirty so the opening and the cursor are saved.
        st.setDirty();
        // Chunks are forced before the first layer is carved.
        hold(level, true);
        RenbefenMod.LOGGER.info("New Phyrexia: {} has beaten every boss; the Seedcore breaks open",
                p.getName().getString());
        for (ServerPlayer o : level.players())
            o.sendSystemMessage(Component.translatable("renbefen.seedcore.breach").withStyle(ChatFormatting.GOLD));
        // Players in the plane were told in the loop above; the winner gets a separate message
        // only when elsewhere, so nobody sees it twice.
        if (!p.level().dimension().equals(PlaneGuard.NEW_PHYREXIA)) {
            p.sendSystemMessage(Component.translatable("renbefen.seedcore.breach").withStyle(ChatFormatting.GOLD));
        }
        // The shaft is centred on x = 0, z = 0, so the effects start at its foot there.
        blast(level, 0, foot, 0, 8);
        rumble(level, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.6f);
        rumble(level, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
    }

    @SubscribeEvent
    static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        State st = state(server);
        // An idle cursor returns at once; state is still fetched every tick.
        if (!st.carving()) return;
        ServerLevel level = server.getLevel(PlaneGuard.NEW_PHYREXIA);
        if (level == null) return;
        if (!held) hold(level, true); // restarts re-hold the chunks the breach is using
        RandomSource rng = level.getRandom();
        // y is captured before the loop, so this tick's effects sit at the lowest layer carved.
        int y = st.next;
        for (int i = 0; i < LEVELS_PER_TICK; i++) {
            // Example: max Y 319 and next 318 carves 318 and 319, then next is 320, so finish runs
            // and this tick's ring effects are skipped.
            if (st.next > level.getMaxY()) {
                finish(level, st);
                return;
            }
            carve(level, 0, 0, st.next);
            st.next++;
        }
        // Saved once per batch rather than per layer.
        st.setDirty();
        // Eruption spectacle at a random point on a ring around the shaft.
        double angle = rng.nextDouble() * Math.PI * 2;
        // Ring radius runs from 23 up to 27 blocks from the shaft axis.
        double radius = 23.0 + rng.nextDouble() * 4;
        level.sendParticles(ParticleTypes.EXPLOSION, Math.cos(angle) * radius, y + 1,
                Math.sin(angle) * radius, 3, 2.0, 2.0, 2.0, 0.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, Math.cos(angle) * radius, y + 1,
                Math.sin(angle) * radius, 12, 3.0, 3.0, 3.0, 0.05);
        // Every fourth tick adds a single burst at the ring point, rounded to whole blocks.
        if (server.getTickCount() % 4 == 0)
            blast(level, (int) Math.round(Math.cos(angle) * radius), y,
                    (int) Math.round(Math.sin(angle) * radius), 1);
        // One quieter rumble each second, with pitch varied between 0.4 and 0.7.
        if (server.getTickCount() % 20 == 0) {
            rumble(level, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 0.4f + rng.nextFloat() * 0.3f);
        }
    }

    /** Carves the shaft's cross-section at height {@code y}, centred on (cx, cz), to air. */
    public static void carve(ServerLevel level, int cx, int cz, int y) {
        // Scans a square of side 2·reach+1 around the centre; SeedcoreShaft.contains is given
        // offsets from the centre, not world coordinates, so it decides the cross-section shape.
        int reach = SeedcoreShaft.REACH;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                if (!SeedcoreShaft.contains(x, y, z)) continue;
                pos.set(cx + x, y, cz + z);
                BlockState s = level.getBlockState(pos);
                // Blocks that are already air are skipped to avoid needless updates; flag 3
                // notifies neighbours and sends the change to clients.
                if (!s.isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private static void finish(ServerLevel level, State st) {
        // Setting the idle sentinel stops onTick from carving further.
        st.next = Integer.MIN_VALUE;
        st.setDirty();
        hold(level, false);
        // The closing celebration goes off above the Monumental Facade sphere.
        int top = Math.min(level.getMaxY(), PhyrexiaSpheres.Sphere.MONUMENTAL_FACADE.bottom() + 40);
        blast(level, 0, top, 0, 8);
        level.sendParticles(ParticleTypes.FIREWORK, 0, top + 4, 0, 200, 12.0, 6.0, 12.0, 0.2);
        rumble(level, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.7f);
        for (ServerPlayer o : level.players())
            o.sendSystemMessage(Component.translatable("renbefen.seedcore.breach_done").withStyle(ChatFormatting.GOLD));
    }

    /** {@code count} bursts of boom-and-fire scattered around (x, y, z). */
    static void blast(ServerLevel level, int x, int y, int z, int count) {
        RandomSource rng = level.getRandom();
        for (int i = 0; i < count; i++) {
            // Bursts scatter up to 6 blocks either side horizontally and up to 6 blocks above.
            double px = x + (rng.nextDouble() - 0.5) * 12;
            double py = y + rng.nextDouble() * 6;
            double pz = z + (rng.nextDouble() - 0.5) * 12;
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(ParticleTypes.LAVA, px, py, pz, 12, 2.0, 2.0, 2.0, 0.0);
            // A null player means every nearby player hears the sound.
            level.playSound(null, px, py, pz, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.BLOCKS, 8.0f, 0.5f + rng.nextFloat() * 0.4f);
        }
        level.playSound(null, x, y, z, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.BLOCKS, 6.0f, 0.6f);
    }

    /** Plays a sound to every player in the level at their own position. */
    static void rumble(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        for (ServerPlayer p : level.players()) {
            // Sent to each player's own connection at their own position, so everyone in the level
            // hears it no matter how far they are from the shaft.
            p.connection.send(new ClientboundSoundPacket(
                    Holder.direct(sound), SoundSource.AMBIENT,
                    p.getX(), p.getY(), p.getZ(), volume, pitch, level.getRandom().nextLong()));
        }
    }

    /** Force-loads (or releases) the shaft's chunks while it is being carved. */
    static void hold(ServerLevel level, boolean hold) {
        int reach = SeedcoreShaft.REACH;
        // Chunk range from floorDiv of -reach and reach; for example, a reach of 20 gives chunks
        // -2 to 1 on each axis, 16 chunks in all.
        for (int cx = Math.floorDiv(-reach, 16); cx <= Math.floorDiv(reach, 16); cx++)
            for (int cz = Math.floorDiv(-reach, 16); cz <= Math.floorDiv(reach, 16); cz++)
                level.setChunkForced(cx, cz, hold);
        // Recorded so onTick knows whether the chunks still need forcing after a restart.
        held = hold;
    }
}
