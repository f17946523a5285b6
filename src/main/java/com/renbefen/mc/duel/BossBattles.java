/*
 * Decides whether a mage may answer a boss challenge and with which deck, then applies the duel's
 * outcome. Plain and gate bosses record a win at once, while a Rush moves a per-player stage
 * counter kept in the RUSH_STAGE attachment. Winning a stage that is not the last reshapes the
 * mage into the next form and queues an entry in NEXT, and the server tick handler re-issues the
 * challenge once that entry is due. Losing, or leaving the heart seat with no stage queued, sets
 * the counter back to zero, and stays keeps the mage around only while it is above zero.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.deck.Deckboxes;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.progress.BossProgress;
import com.renbefen.mc.registry.ModAttachments;
import com.renbefen.mc.world.PlaneGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Rules of a boss duel: which form answers a challenge, what winning or
 * losing means (gates, Rush), and when a Rush is abandoned.
 */
@EventBusSubscriber(modid = "renbefen")
public final class BossBattles {

    private BossBattles() {}

    /**
     * Prepares the mage's boss deck before the duel starts. A gate boss that
     * was already beaten refuses; a Rush boss can always be fought again.
     *
     * <p>The formats of the boss being faced are tried in order until one is
     * found for which the player has a legal deck and the mage gets a deck.
     */
    public static boolean ready(ServerPlayer player, WanderingMage mage, BossDef boss) {
        // A gate boss is one with a sphere and no Rush; only such a boss refuses a repeat, so
        // plain bosses and Rush bosses can always be challenged again.
        if (!boss.sphere().isEmpty() && boss.rush().isEmpty() && BossProgress.beaten(player, boss)) {
            DuelManager.tell(player, Component.translatable("renbefen.boss.already_beaten", boss.name()).withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The form the player meets now, which for a Rush follows the stored stage, so each stage
        // brings its own formats and name.
        var facing = BossProgress.facing(player, boss);
        // One Random, seeded from the player's random, is shared by every deck attempt in this
        // call.
        Random rng = new Random(player.getRandom().nextLong());
        for (String f : facing.formats()) {
            var format = RenbefenData.formats().get(f);
            // Formats unknown to the data, and formats for which the player has no legal deck box,
            // are skipped; a false from takeBossDeck moves on to the next format.
            if (format.isEmpty() || Deckboxes.pickFor(player, format.get()).legal().isEmpty()) continue;
            if (mage.takeBossDeck(facing, f, rng)) return true;
        }
        // The result of this fallback is not checked, so once the gate check passes ready always
        // returns true.
        mage.takeBossDeck(facing, mage.format(), rng); // no format fits: fall back to the mage's own format
        return true;
    }

    /**
     * A boss without a Rush records the win at once; a Rush advances one stage
     * per win and records the win only after its last stage.
     */
    static boolean won(MinecraftServer server, ServerPlayer player, WanderingMage mage, BossDef boss) {
        if (boss.rush().isEmpty()) {
            // The value from recordWin is passed back to the caller; when it is false, the player
            // is told there are no second spoils.
            boolean first = BossProgress.recordWin(player, boss);
            // The gate message is sent on every win against a sphere boss, not only the first.
            if (!boss.sphere().isEmpty()) {
                DuelManager.tell(player, Component.translatable("renbefen.boss.gate_open",
                        boss.name(), Component.translatable("biome.renbefen.new_phyrexia." + boss.sphere()))
                        .withStyle(ChatFormatting.GOLD));
            }
            if (!first) DuelManager.tell(player, Component.translatable("renbefen.boss.no_second_spoils", boss.name()).withStyle(ChatFormatting.GRAY));
            return first;
        }
        // The stage counts cleared stages and starts at 0.
        int stage = player.getData(ModAttachments.RUSH_STAGE);
        // Taken before the stage moves, so the message names the form that was just beaten.
        var beaten = BossProgress.facing(player, boss);
        // With a Rush of 3, wins at stage 0 and stage 1 advance to 1 and 2 and report "1 of 3" and
        // "2 of 3"; a win at stage 2 fails 3 < 3 and finishes the Rush.
        if (stage + 1 < boss.rush().size()) {
            BossProgress.setRushStage(player, stage + 1);
            var next = BossProgress.facing(player, boss);
            DuelManager.tell(player, Component.translatable("renbefen.boss.rush_next",
                    beaten.name(), stage + 1, boss.rush().size(), next.name()).withStyle(ChatFormatting.GOLD));
            mage.lookLike(next);
            // The next challenge is due 100 ticks later. Returning false here means a cleared
            // stage on its own never counts as the first win.
            NEXT.add(new Next(player.getUUID(), mage.getUUID(), server.getTickCount() + 100));
            return false;
        }
        // The counter goes back to 0 before the win is recorded, so stays turns false and the mage
        // takes the boss's own form again.
        BossProgress.setRushStage(player, 0);
        mage.lookLike(boss);
        DuelManager.tell(player, Component.translatable("renbefen.boss.rush_won", boss.name()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // The finished Rush counts as a win against the boss itself.
        boolean first = BossProgress.recordWin(player, boss);
        if (!first) DuelManager.tell(player, Component.translatable("renbefen.boss.no_second_spoils", boss.name()).withStyle(ChatFormatting.GRAY));
        return first;
    }

    /** A lost Rush starts over from the first stage. */
    static void lost(ServerPlayer player, WanderingMage mage, BossDef boss) {
        // At stage 0 nothing has been cleared, so losing the first stage changes nothing and sends
        // no message.
        if (boss.rush().isEmpty() || player.getData(ModAttachments.RUSH_STAGE) == 0) return;
        BossProgress.setRushStage(player, 0);
        mage.lookLike(boss);
        DuelManager.tell(player, Component.translatable("renbefen.boss.rush_reset_lost", boss.name()).withStyle(ChatFormatting.RED));
    }

    /** Does this mage stay after the duel? Only a Rush boss while the player has stages cleared. */
    static boolean stays(ServerPlayer player, WanderingMage mage) {
        // A null player, a mage with no boss, or a boss without a Rush all give false.
        return player != null && mage.boss().filter(b -> !b.rush().isEmpty()).isPresent()
                && player.getData(ModAttachments.RUSH_STAGE) > 0;
    }

    /**
     * Resets a running Rush when the player is neither in an arena, waiting
     * for the next stage, nor near the heart of New Phyrexia.
     */
    public static void checkRushLeft(ServerPlayer player) {
        // Nothing to reset without a running Rush, and nothing while the player is still in a duel
        // arena.
        if (player.getData(ModAttachments.RUSH_STAGE) == 0 || DuelManager.inAnyArena(player)) return;
        // The next stage is already scheduled.
        if (NEXT.stream().anyMatch(n -> n.player().equals(player.getUUID()))) return;
        // Still within 96 blocks of the heart seat.
        int[] h = PhyrexiaSpheres.heartSeat();
        // The squared distance is compared with 96 * 96 = 9216, and it counts only inside the New
        // Phyrexia dimension.
        boolean atHome = player.level().dimension().equals(PlaneGuard.NEW_PHYREXIA)
                && player.distanceToSqr(h[0], h[1], h[2]) < 96 * 96.0;
        if (atHome) return;
        BossProgress.setRushStage(player, 0);
        // The reset message names the Rush boss of the Seedcore sphere; if there is none, the
        // stage is still reset, just without a message.
        var home = RenbefenData.rushIn(PhyrexiaSpheres.Sphere.SEEDCORE.id);
        home.ifPresent(b -> DuelManager.tell(player,
                Component.translatable("renbefen.boss.rush_reset_left", b.name()).withStyle(ChatFormatting.RED)));
    }

    /** A next Rush stage, due at a server tick. */
    private record Next(UUID player, UUID mage, int due) {}
    /**
     * Queued Rush stages. A player's entry here also stops checkRushLeft from resetting that Rush
     * until the tick handler takes it out.
     */
    private static final List<Next> NEXT = new ArrayList<>();

    /** Starts due Rush stages, or tells the player that the next stage waits. */
    @SubscribeEvent
    static void onTick(ServerTickEvent.Post event) {
        if (NEXT.isEmpty()) return;
        var server = event.getServer();
        int now = server.getTickCount();
        // Runs over a copy because due entries are removed inside the loop.
        for (Next n : List.copyOf(NEXT)) {
            if (now < n.due()) continue;
            // A due entry is dropped even when its player is offline or in an arena, so it is
            // tried only once.
            NEXT.remove(n);
            ServerPlayer player = server.getPlayerList().getPlayer(n.player());
            if (player == null || DuelManager.inAnyArena(player)) continue;
            Entity mage = null;
            // The mage is looked up by UUID in every loaded level, since it may sit in any
            // dimension.
            for (var level : server.getAllLevels()) {
                if ((mage = level.getEntity(n.mage())) != null) break;
            }
            // The "waits" message is sent only when the challenge did not start and no deck
            // question is holding it back.
            if (mage instanceof WanderingMage wm && wm.isAlive()
                    && !DuelManager.challenge(player, wm) && !DeckChoice.asking(player)) {
                DuelManager.tell(player, Component.translatable("renbefen.boss.rush_waits").withStyle(ChatFormatting.GRAY));
            }
        }
    }

}
