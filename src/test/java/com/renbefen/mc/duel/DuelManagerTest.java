/*
 * Runs duels through typed commands the way players start them: against spawned mages, between two
 * players and with the failure cases, all on the tabletop engine. Each test gets fresh players
 * from player, each at its own spot so arenas and mages do not overlap. A duel is checked through
 * DuelManager.duelOf, the arena table, inventories, messages and the replay the vault stores. The
 * private selected field is saved before all tests and restored after them. ForgeDuelTest and
 * DuelHudTest reuse host, player, mage, said and lastReplay.
 */
package com.renbefen.mc.duel;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renbefen.host.ModHost;
import com.renbefen.mc.PlayerPrefs;
import com.renbefen.mc.RenbefenClientConfig;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.replay.ReplayModel;
import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.core.mission.Radiant;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.deck.Deckboxes;
import com.renbefen.mc.engine.forge.ForgeRes;
import com.renbefen.mc.engine.forge.ForgeRuntime;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.progress.Missions;
import com.renbefen.mc.progress.TribeStandings;
import com.renbefen.mc.registry.ModAttachments;
import com.renbefen.mc.world.PlaneGuard;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import static org.junit.jupiter.api.Assertions.*;

/** Duels typed as players type them, on the tabletop engine and the shipped Modern decks (60 cards, 20 life). */
class DuelManagerTest {

    static final ModHost host = ModHost.get();
    static Field selected;
    static Object engineBefore;
    /**
     * Counts the players placed so far; each gets its own x position.
     */
    private static int spot;

    @BeforeAll
    static void tabletop() throws Exception {
        selected = DuelEngines.class.getDeclaredField("selected");
        selected.setAccessible(true);
        engineBefore = selected.get(null);
        // Switches the engine by command with operator rights; the command returns 1 on success.
        assertEquals(1, host.type(host.join(), true, "renbefen engine use tabletop"));
    }

    @AfterAll
    static void back() throws Exception {
        selected.set(null, engineBefore);
    }

    static List<String> said(ServerPlayer p) {
        return p.systemMessages().stream().map(Component::getString).toList();
    }

    /** A fresh player at a spot of its own, holding a deckbox of that many Mountains and nothing else. */
    static ServerPlayer player(int cards) {
        return player(host.join(), cards);
    }

    static ServerPlayer player(ServerPlayer p, int cards) {
        // The pre-increment puts the first player at x 1100 and each later one 100 blocks further
        // east.
        p.snapTo(1000 + 100 * ++spot, 70, 2000);
        // Without the starter deck a fresh character is handed.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().setItem(i, ItemStack.EMPTY);
        // With zero cards the player carries nothing, which the no-deckbox case needs.
        if (cards == 0) return p;
        List<ItemStack> slots = new ArrayList<>();
        // The list is filled to DECKBOX_SIZE first so the box is written in full; cards must not
        // exceed that size, or set throws.
        for (int i = 0; i < MTGBridge.DECKBOX_SIZE; i++) slots.add(ItemStack.EMPTY);
        for (int i = 0; i < cards; i++) slots.set(i, MTGBridge.buildCard(new CardInfo("Mountain", "tst", "1",
                "Basic Land — Mountain", Set.of(), Map.of("modern", "legal"), 0, "common")));
        ItemStack box = MTGBridge.newDeckbox();
        MTGBridge.writeDeckbox(host.server, box, "Red Box", slots);
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), box);
        return p;
    }

    /** A Modern mage spawned beside the player (bracket 2: Rakdos Burn). */
    static WanderingMage mage(ServerPlayer p) throws CommandSyntaxException {
        // Spawns with operator rights; the search assumes the mage lands within 4 blocks of the
        // player, and getFirst throws if none is found.
        assertEquals(1, host.type(p, true, "renbefen npc spawn 2 modern"), () -> said(p).toString());
        return p.level().getEntitiesOfClass(WanderingMage.class, new AABB(p.blockPosition()).inflate(4)).getFirst();
    }

    static int deckSize(ServerPlayer p) {
        // Counts the main deck of the first deckbox the player carries.
        return Deckboxes.carried(p).getFirst().toDeckList().mainCount();
    }

    static ReplayModel lastReplay(ServerPlayer p, String result) throws Exception {
        // Takes the first entry the vault lists for the player and checks its result before
        // loading it.
        var entry = ReplayVault.list(host.server, p.getUUID()).getFirst();
        assertEquals(result, entry.result());
        byte[] gz = ReplayVault.load(host.server, p.getUUID(), entry.id()).orElseThrow();
        // The stored bytes are gzip; they are unpacked to UTF-8 JSON whose events array is
        // replayed in full, up to events.size(), to get the final state.
        JsonObject game = JsonParser.parseString(new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        List<JsonObject> events = new ArrayList<>();
        game.getAsJsonArray("events").forEach(e -> events.add(e.getAsJsonObject()));
        return ReplayModel.at(events, events.size());
    }

    @Test
    void aChallengedMageDuelsOnTheTableAndAConcessionLosesTheAnteAndFilesTheReplay() throws Exception {
        // A deck of 62 cards makes the ante loss show against a size no other test uses.
        ServerPlayer p = player(62);
        Vec3 before = p.position();
        WanderingMage mage = mage(p);
        assertEquals(1, host.type(p, false, "renbefen duel mage " + mage.getUUID()));
        DuelManager.ActiveDuel duel = DuelManager.duelOf(p).orElseThrow();
        assertEquals("tabletop", duel.engine.id());
        assertTrue(duel.arena().contains(p.position()));
        assertTrue(duel.arena().contains(duel.movedMage.position()));
        // The table is set: the player's deck is the library, and the life counter shows the format's life.
        var table = DuelArena.level(host.server);
        // The library holds the whole deck and the life counter starts at 20.
        assertEquals(62, MTGBridge.libraryCount(table, duel.arena().deckPos(0)));
        assertEquals(20, MTGBridge.life(table, duel.arena().lifePos(0)));

        assertEquals(1, host.type(p, false, "renbefen duel concede"));
        assertTrue(DuelManager.duelOf(p).isEmpty());
        // Conceding returns the player to where they stood before the duel.
        assertEquals(before, p.position());
        assertEquals(62 - RenbefenConfig.ANTE_CARDS.get(), deckSize(p));
        assertFalse(duel.arena().contains(mage.position()));
        ReplayModel end = lastReplay(p, "lost");
        // Seat 1, the mage, wins, and both lives stay at 20 because the duel ended without damage.
        assertEquals(1, end.winner);
        assertEquals(Map.of(0, 20, 1, 20), end.life);
    }

    @Test
    void aDeclaredWinTakesTheMagesAnteAndABoosterAndTheMageLeaves() throws Exception {
        ServerPlayer p = player(60);
        WanderingMage mage = mage(p);
        assertEquals(1, host.type(p, false, "renbefen duel mage " + mage.getUUID()));
        assertEquals(1, host.type(p, false, "renbefen duel win"));
        assertTrue(DuelManager.duelOf(p).isEmpty());
        List<ItemStack> items = p.getInventory().getNonEquipmentItems();
        // The mage's ante card is one of these two names, and a booster is also handed over.
        assertTrue(items.stream().anyMatch(s -> MTGBridge.cardInfo(s).map(c -> Set.of("Lightning Bolt", "Cast Down").contains(c.name())).orElse(false)));
        assertTrue(items.stream().anyMatch(MTGBridge::isBooster));
        assertTrue(said(p).contains("renbefen.duel.won[Rakdos Burn]"), said(p).toString());
        assertTrue(mage.isRemoved());
        // A win leaves the player's own deck untouched.
        assertEquals(60, deckSize(p));
    }

    @Test
    void aWinOnLorwynMovesItsTrialAndTribeStandingThoughTheDuelRanInTheArena() throws Exception {
        ServerPlayer p = host.join();
        // The player is moved to Lorwyn first, so the mission and the duel both start from there.
        p.teleportTo(host.level(PlaneGuard.LORWYN), 0, 70, 0, Set.of(), 0, 0, false);
        player(p, 60);
        Radiant.Template t = RenbefenData.radiantTemplate("white/fair_contest").orElseThrow();
        Mission trial = Radiant.build("lorwyn", 1, t, 7);
        // The radiant mission is built from the template, given and made active before the duel.
        p.setData(ModAttachments.MISSIONS, Missions.log(p).giveRadiant(trial, Radiant.spec(t, 7)).activate(trial));
        assertEquals(1, host.type(p, true, "renbefen npc spawn 4 modern"));  // Stompy: Elves
        WanderingMage mage = p.level().getEntitiesOfClass(WanderingMage.class, new AABB(p.blockPosition()).inflate(4)).getFirst();
        assertEquals(1, host.type(p, false, "renbefen duel mage " + mage.getUUID()));
        assertEquals(1, host.type(p, false, "renbefen duel win"));
        // After the win the player is back in Lorwyn, not left in the arena level.
        assertEquals(PlaneGuard.LORWYN, p.level().dimension());
        assertEquals(1, Missions.log(p).radiantDone().get("lorwyn"));  // the trial finished
        // Beating the elf deck lowers the standing with Elf to -1.
        assertEquals(-1, TribeStandings.of(p).with("Elf"));
    }

    @Test
    void twoPlayersDuelByInvitationAndEachGetsTheMatchRecord() throws Exception {
        ServerPlayer a = player(60), b = player(61);
        String bName = b.getName().getString();
        // Both players get the same table-effect prefs before the challenge.
        for (ServerPlayer p : List.of(a, b))
            PlayerPrefs.set(p.getUUID(), new PlayerPrefs.Prefs(RenbefenClientConfig.TableEffects.COMBAT, false, true));
        assertEquals(1, host.type(a, false, "renbefen duel challenge " + bName + " modern"));
        assertEquals(1, host.type(b, false, "renbefen duel accept"));
        assertEquals(DuelManager.Kind.PVP, DuelManager.duelOf(a).orElseThrow().kind);
        // Both players point at one shared ActiveDuel.
        assertSame(DuelManager.duelOf(a).get(), DuelManager.duelOf(b).orElseThrow());

        assertEquals(1, host.type(a, false, "renbefen duel lose"));
        for (ServerPlayer p : List.of(a, b)) {
            assertTrue(DuelManager.duelOf(p).isEmpty());
            ItemStack book = p.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(Items.WRITTEN_BOOK)).findFirst().orElseThrow();
            String cover = book.get(DataComponents.WRITTEN_BOOK_CONTENT).pages().getFirst().raw().getString();
            // The cover ends with the winner's name and turn 0, since no turn was played.
            assertTrue(cover.endsWith(bName + " won, turn 0"), cover);
            assertTrue(said(p).contains("renbefen.duel.record[1]"));
        }
        // Seat 1 is b, the player who accepted, and both replays agree on that winner.
        assertEquals(1, lastReplay(b, "won").winner);
        assertEquals(1, lastReplay(a, "lost").winner);
        // A challenge without ante leaves both decks at their starting sizes.
        assertEquals(List.of(60, 61), List.of(deckSize(a), deckSize(b)));
    }

    @Test
    void aPvpAnteStaysWithTheLoserWhenTheWinnerHasLeft() throws Exception {
        ServerPlayer a = player(60), b = player(61);
        assertEquals(1, host.type(a, false, "renbefen duel challenge " + b.getName().getString() + " modern ante"));
        assertEquals(1, host.type(b, false, "renbefen duel accept"));
        // Taking b off the player list makes the winner gone when a loses; a's deck stays at 60.
        host.server.getPlayerList().getPlayers().remove(b);
        assertEquals(1, host.type(a, false, "renbefen duel lose"));
        assertEquals(60, deckSize(a));
    }

    @Test
    void noDuelStartsWithoutALegalDeckboxOrAReadyEngineOrWhileInOneAndNothingEndsOutsideOne() throws Exception {
        // One player with no box, one with a 2-card box, and one with a legal 60-card deck.
        ServerPlayer none = player(0), short2 = player(2), busy = player(60);
        WanderingMage m1 = mage(none), m2 = mage(short2), m3 = mage(busy);
        assertEquals(0, host.type(none, false, "renbefen duel mage " + m1.getUUID()));
        assertEquals("renbefen.duel.no_deckbox[" + m1.getName().getString() + ", Modern]", said(none).getLast());
        assertEquals(0, host.type(short2, false, "renbefen duel mage " + m2.getUUID()));
        assertTrue(said(short2).contains(" • Deck has 2 cards; Modern needs at least 60."), said(short2).toString());
        assertTrue(DuelManager.duelOf(none).isEmpty() && DuelManager.duelOf(short2).isEmpty());
        // Outside a duel, concede and win throw rather than return 0.
        assertThrows(CommandSyntaxException.class, () -> host.type(none, false, "renbefen duel concede"));
        assertThrows(CommandSyntaxException.class, () -> host.type(none, false, "renbefen duel win"));

        // A duel on Forge waits until Forge has loaded.
        ForgeRuntime.State boot = ForgeRes.set(ForgeRuntime.State.NOT_STARTED);
        selected.set(null, "forge");
        try {
            // A forge duel is refused while the runtime has not started, and the reason is quoted
            // in the message.
            assertEquals(0, host.type(busy, false, "renbefen duel mage " + m3.getUUID()));
            assertEquals("renbefen.duel.engine_missing[forge, the Forge rules engine is still loading]", said(busy).getLast());
        } finally {
            selected.set(null, "tabletop");
            ForgeRes.set(boot);
        }
        assertEquals(1, host.type(busy, false, "renbefen duel mage " + m3.getUUID()));
        var duel = DuelManager.duelOf(busy).orElseThrow();
        // A second challenge during a duel returns 0 and leaves the same duel running.
        assertEquals(0, host.type(busy, false, "renbefen duel mage " + m3.getUUID()));
        assertSame(duel, DuelManager.duelOf(busy).orElseThrow());
        // Leaving the server concedes.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(busy));
        host.server.runAllTasks();
        assertTrue(DuelManager.duelOf(busy).isEmpty());
        assertEquals("lost", ReplayVault.list(host.server, busy.getUUID()).getFirst().result());
    }
}
