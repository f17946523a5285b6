/*
 * Tracks a per-player Compleation value kept in a player attachment and drives it from server
 * events. Every 20 ticks the tick handler may refresh the cached deck color, skips players in a
 * duel, and hands off to second. second either decays the value away from the plane or advances it
 * by the current sphere, throwing the player out when it fills. Every change goes through set,
 * which announces step crossings and pushes the value to the client through sync. The three UUID
 * maps are shared caches cleared on logout.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.progress.Compleation;
import com.renbefen.mc.core.progress.Spark;
import com.renbefen.mc.core.world.PhyrexiaDepth;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.deck.Deckboxes;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.net.CompleationPayload;
import com.renbefen.mc.registry.ModAttachments;
import com.renbefen.mc.world.PlaneGuard;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Runs a player's Compleation in New Phyrexia: it grows every second spent there, decays while away,
 * and a full level throws the player out of the plane. Nothing applies once New Phyrexia is freed.
 */
@SuppressWarnings("null")
@EventBusSubscriber(modid = "renbefen")
public final class Compleations {

    private Compleations() {}

    /** Checked once every second. */
    private static final int EVERY = 20;

    /** The carried deck's color is re-read every fifth check while in New Phyrexia. */
    private static final int COLOR_EVERY = 5;

    /**
     * The main color of the deck each New Phyrexia visitor carries; empty when no deck could be read.
     */
    private static final Map<UUID, Optional<Spark.Color>> DECK_COLOR = new ConcurrentHashMap<>();

    public static Compleation get(Player p) {
        return p.getData(ModAttachments.COMPLEATION);
    }

    /**
     * The old value is captured before storing so announce can compare the two; sync is unforced,
     * so the client only hears of changes that move the whole percent or the compleated bit.
     */
    public static void set(ServerPlayer p, Compleation next) {
        Compleation before = get(p);
        p.setData(ModAttachments.COMPLEATION, next);
        announce(p, before, next);
        sync(p, false);
    }

    /** True once the New Phyrexia missions are conquered. */
    public static boolean freed(ServerPlayer p) {
        // Looks up the mission set keyed by the plane identifier's path and asks the player's
        // mission log whether it is conquered; second, refusal, duelLost and onChangedDimension
        // all consult this on each call.
        return Missions.log(p).conquered(
                RenbefenData.missions(PlaneGuard.NEW_PHYREXIA.identifier().getPath()));
    }

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players, and only every 20th of their own ticks, so tickCount drives both
        // the one-second cadence and the color refresh below.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % EVERY != 0) return;

        boolean there = p.level().dimension().equals(PlaneGuard.NEW_PHYREXIA);
        // tickCount / EVERY counts checks; e.g. tickCount 100 is check 5, which divides by
        // COLOR_EVERY, so the deck is re-read every 100 ticks while there.
        if (there && (p.tickCount / EVERY) % COLOR_EVERY == 0) {
            DECK_COLOR.put(p.getUUID(), deckColor(p));
        }
        // Compleation stands still during a duel.
        if (DuelManager.duelOf(p).isPresent()) return;
        second(p, there);
    }

    /** One second of Compleation. */
    public static void second(ServerPlayer p, boolean there) {
        Compleation c = get(p);
        if (!there || freed(p)) {
            // Away from the plane (or once it is freed) the level decays.
            TOLERATED_IN.remove(p.getUUID());
            // Skips the write when nothing is left to decay, which avoids an announce and sync
            // every second for untouched players.
            if (c.level() > 0 || c.compleated()) {
                set(p, c.away(1));
            }
            return;
        }
        // Creative and spectator players neither gain nor lose while in the plane.
        if (p.isCreative() || p.isSpectator()) return;
        // A barred player found in the plane is sent out with the level unchanged; justNow false
        // picks the refused message.
        if (c.barred()) {
            throwOut(p, c, false);
            return;
        }

        // The sphere depends only on block Y, so depth decides what inPlane is given.
        PhyrexiaSpheres.Sphere s = PhyrexiaSpheres.sphereAt(p.getBlockY());
        tellTolerance(p, s);
        Compleation next = c.inPlane(s, 1);
        // On a full level the compleated value is stored by throwOut rather than by set here, so
        // storing, announcing and teleporting happen together.
        if (next.full()) {
            throwOut(p, next.compleat(), true);
        } else {
            set(p, next);
        }
    }

    /** Tells the player once per sphere when their deck's color is tolerated there. */
    private static void tellTolerance(ServerPlayer p, PhyrexiaSpheres.Sphere s) {
        // Losing tolerance clears the remembered sphere, so coming back to a tolerated sphere
        // later messages again.
        if (!tolerated(p, s)) { TOLERATED_IN.remove(p.getUUID()); return; }
        // put returns the previous sphere id; a match means the player was already told. E.g.
        // moving from tolerated sphere A to tolerated B replaces A with B and sends one message.
        if (s.id.equals(TOLERATED_IN.put(p.getUUID(), s.id))) return;
        // The cached color may be absent, in which case a question mark is shown.
        String color = DECK_COLOR.getOrDefault(p.getUUID(), Optional.empty())
            .map(n -> n.display.toLowerCase(java.util.Locale.ROOT))
            .orElse("?");
        p.sendSystemMessage(Component.translatable("renbefen.compleation.tolerated",
            Component.translatable("biome.renbefen.new_phyrexia." + s.id), color)
            .withStyle(ChatFormatting.DARK_AQUA));
    }

    /** Which sphere the player has been told about. */
    private static final Map<UUID, String> TOLERATED_IN = new ConcurrentHashMap<>();

    private static void announce(ServerPlayer p, Compleation before, Compleation after) {
        var was = before.step();
        var now = after.step();
        // Each step passed upward gets its own message, stopping before COMPLEATED. E.g. going
        // from step index 1 to 3 prints steps 2 and 3.
        for (int i = was.ordinal() + 1; i <= now.ordinal() && i < Compleation.Step.COMPLEATED.ordinal(); i++) {
            var s = Compleation.Step.values()[i];
            p.sendSystemMessage(Component.translatable("renbefen.compleation.step." + s.id,
                    Math.round(s.at * 100.0) + "%").withStyle(ChatFormatting.DARK_PURPLE));
        }
        // COMPLEATED has its own message below.
        for (int i = Math.min(was.ordinal(), Compleation.Step.COMPLEATED.ordinal() - 1);
                i > now.ordinal(); i--) {
            // Walking down from the old step, capped just below COMPLEATED, to one above the new
            // step; e.g. from 3 to 1 prints lifted messages for 3 and 2.
            p.sendSystemMessage(Component.translatable("renbefen.compleation.lifted."
                    + Compleation.Step.values()[i].id).withStyle(ChatFormatting.GREEN));
        }
        // Leaving the compleated state is checked on its own because both loops exclude the
        // COMPLEATED step.
        if (before.compleated() && !after.compleated()) {
            p.sendSystemMessage(Component.translatable("renbefen.compleation.welcome_back")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * Stores c first so the client and announcements reflect it before the teleport.
     */
    private static void throwOut(ServerPlayer p, Compleation c, boolean justNow) {
        set(p, c);
        MinecraftServer server = p.level().getServer();
        ServerLevel renbefen = server.getLevel(PlaneGuard.RENBEFEN);
        // Falls back to the overworld when the Renbefen level is not loaded.
        ServerLevel to = renbefen != null ? renbefen : server.overworld();
        BlockPos spawn = server.overworld().getRespawnData().pos();
        // arrival supplies an x,z pair for Renbefen; otherwise the overworld respawn x and z are
        // used.
        int[] at = renbefen != null
                ? RenbefenCommands.arrival(server, PlaneGuard.RENBEFEN.identifier())
                : new int[] { spawn.getX(), spawn.getZ() };
        BlockPos safe = RenbefenCommands.findSafeSurface(to, at[0], at[1]);
        // With no safe surface, the destination becomes the overworld respawn position itself.
        if (safe == null) { to = server.overworld(); safe = spawn; }

        p.teleport(new TeleportTransition(to, Vec3.atBottomCenterOf(safe), Vec3.ZERO,
                p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
        // Clears accumulated fall distance so the arrival does not count as a fall.
        p.resetFallDistance();

        // justNow selects compleated versus refused wording; both get the percent, a fixed 50%
        // figure and the minutes until welcome.
        p.sendSystemMessage(Component.translatable(
                justNow ? "renbefen.compleation.compleated" : "renbefen.compleation.refused",
                c.percent() + "%", Math.round(50.0) + "%",
                c.minutesUntilWelcome()).withStyle(ChatFormatting.DARK_RED));
        RenbefenMod.LOGGER.info("{} was compleated and thrown out of New Phyrexia", p.getName().getString());
    }

    // ——— gates ———

    /** Why a barred player may not enter New Phyrexia, or empty if they may. */
    public static java.util.Optional<Component> refusal(ServerPlayer p) {
        Compleation c = get(p);
        // A freed plane never refuses, even a barred player.
        if (!c.barred() || freed(p)) return java.util.Optional.empty();
        return java.util.Optional.of(Component.translatable("renbefen.compleation.barred",
                c.percent() + "%", Math.round(50.0) + "%", c.minutesUntilWelcome()));
    }

    /** A duel lost in New Phyrexia raises the player's Compleation. */
    public static void duelLost(ServerPlayer p, DuelManager.@Nullable Snapshot from) {
        // Only duels whose snapshot was taken in New Phyrexia count; a null snapshot counts as
        // none.
        if (from == null || !from.dimension().equals(PlaneGuard.NEW_PHYREXIA)
                || p.isCreative() || p.isSpectator() || freed(p)) return;
        Compleation next = get(p).duelLost();
        // The message quotes a fixed 15% and the resulting percent, and goes out before set so it
        // precedes any step messages.
        p.sendSystemMessage(Component.translatable("renbefen.compleation.duel_lost",
                Math.round(15.0) + "%",
                next.percent() + "%").withStyle(ChatFormatting.DARK_PURPLE));
        set(p, next);
    }

    // ——— rules the levels feed ———

    public static int extraAnte(Player p) {
        return get(p).extraAnte();
    }

    public static double noticeRange(Player p, double base) {
        return get(p).noticeRange(base);
    }

    // ——— tolerance ———

    /** Whether the sphere's gatekeeper tolerates the main color of the player's deck. */
    public static boolean tolerated(Player p, PhyrexiaSpheres.Sphere s) {
        // Reads only the cached color, so a player whose deck was never read, or who carries none,
        // is never tolerated.
        Optional<Spark.Color> color = DECK_COLOR.getOrDefault(p.getUUID(), Optional.empty());
        // Tolerated only if the sphere has a gatekeeper and PhyrexiaDepth accepts the deck color
        // against its colors.
        return color.isPresent()
                && RenbefenData.gatekeeper(s.id).filter(g -> PhyrexiaDepth.tolerates(g.colors(), color)).isPresent();
    }

    /** The main color of the first carried deck legal in any format, else of the first carried deck. */
    static Optional<Spark.Color> deckColor(ServerPlayer p) {
        // No carried decks gives empty, which makes tolerated false.
        List<Deckboxes.Deck> decks = Deckboxes.carried(p);
        if (decks.isEmpty()) return Optional.empty();
        List<GameFormat> formats = RenbefenDeckRule.formats(
                p.level().getServer());
        // Decks are tried in carried order and formats in list order; the first legal pairing
        // wins, so an earlier legal deck beats a later one whatever the format.
        for (Deckboxes.Deck d : decks) for (var f : formats)
            if (DeckValidator.validate(d.toDeckList(), f).legal())
                return PhyrexiaDepth.mainColor(d.toDeckList());
        // With no legal deck, the first carried deck still supplies a color.
        return PhyrexiaDepth.mainColor(decks.getFirst().toDeckList());
    }

    @SubscribeEvent
    static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A factor of 1 or more leaves the heal unchanged; below 1 scales it, e.g. 0.5 turns a
        // 4-point heal into 2.
        double f = get(p).healing();
        if (f >= 1) return;
        event.setAmount((float) (event.getAmount() * f));
    }

    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The freed branch only greets; it does not refresh the color cache.
        if (event.getTo().equals(PlaneGuard.NEW_PHYREXIA) && !p.isCreative() && !p.isSpectator()
                && freed(p)) {
            p.sendSystemMessage(Component.translatable("renbefen.compleation.arrive_freed")
                    .withStyle(ChatFormatting.GREEN));
        } else if (event.getTo().equals(PlaneGuard.NEW_PHYREXIA) && !p.isCreative()
                && !p.isSpectator() && !get(p).barred()) {
            // Reading the color on entry makes tolerance known from the first second, before the
            // periodic re-read.
            DECK_COLOR.put(p.getUUID(), deckColor(p));
            p.sendSystemMessage(Component.translatable("renbefen.compleation.arrive",
                    get(p).percent() + "%").withStyle(ChatFormatting.DARK_PURPLE));
        }
        // Forced sync after every dimension change, whatever the destination.
        sync(p, true);
    }

    // ——— the client ———

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Forced so the client gets the current value on every login.
        if (event.getEntity() instanceof ServerPlayer p) sync(p, true);
    }

    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops all three per-player caches; they are rebuilt on the next tick, entry or sync.
        UUID id = event.getEntity().getUUID();
        DECK_COLOR.remove(id);
        TOLERATED_IN.remove(id);
        SHOWN.remove(id);
    }

    /** Last values sent: whole percent and the compleated bit. */
    private static final Map<UUID, Integer> SHOWN = new ConcurrentHashMap<>();

    static void sync(ServerPlayer p, boolean force) {
        Compleation c = get(p);
        // Packs whole percent and the compleated bit into one int; e.g. 42% gives 84, or 85 when
        // compleated.
        int key = c.percent() * 2 + (c.compleated() ? 1 : 0);
        Integer prev = SHOWN.put(p.getUUID(), key);
        // SHOWN is updated before the channel check, so an unsent value still counts as shown for
        // later unforced calls.
        if (!force && prev != null && prev == key) return;
        if (p.connection == null || !p.connection.hasChannel(CompleationPayload.TYPE)) return;
        // The payload carries the raw level as a float, not the rounded percent used for the
        // change key.
        PacketDistributor.sendToPlayer(p, new CompleationPayload((float) c.level(), c.compleated()));
    }
}
