/*
 * Tests deck import by command, the free-import allowance, the random deck picker and the starter
 * precon handed out on a first join, all against the test host's web services. Each test makes its
 * own player with holdingABox or host.join and types commands as a player would. Fetches finish on
 * later server tasks, so the tests poll with await before reading messages. Messages are compared
 * as raw translation keys followed by their arguments in brackets. online lifts the offline system
 * property for the length of a single step only.
 */
package com.renbefen.mc.deck;

import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModAttachments;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import static org.junit.jupiter.api.Assertions.*;

/** Deck import, free imports, the random deck and the first login's precon, fetched from the host's web services. */
class WebDecksTest {

    /**
     * Shared by every test and set once in start before any of them runs.
     */
    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
    }

    /** Runs a step with the web services on, as outside the tests (the importer never turns them off). */
    static <T> T online(Callable<T> step) throws Exception {
        // clearProperty returns the previous value, or null if there was none; the finally block
        // puts the property back only when it had been set, so a run that never set it stays that
        // way.
        String offline = System.clearProperty("renbefen.offline");
        try {
            return step.call();
        } finally {
            if (offline != null) System.setProperty("renbefen.offline", offline);
        }
    }

    /** A fresh player with an empty inventory holding an empty deckbox. */
    static ServerPlayer holdingABox() {
        ServerPlayer p = host.join();
        // With every slot cleared, the deckbox placed next is the only item the player carries.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().setItem(i, ItemStack.EMPTY);
        // The box goes into the selected hotbar slot, which is the slot the tests read back
        // through getMainHandItem.
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), MTGBridge.newDeckbox());
        return p;
    }

    /**
     * Polls up to 400 times, 25 ms apart, so about ten seconds in all. After each sleep it runs
     * the queued server tasks, so results handed back to the server thread get applied. The
     * condition is checked once more after the loop, so one that turns true on the last pass still
     * passes.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            host.server.runAllTasks();
        }
        assertTrue(done.getAsBoolean());
    }

    static String last(ServerPlayer p) {
        // getLast throws if the player has had no system message yet, so call this only after a
        // command has answered.
        return p.systemMessages().getLast().getString();
    }

    /**
     * Reads the box's slots, groups them into a deck list and returns only the commander names, in
     * the order the deck list gives them.
     */
    static List<String> cards(ServerPlayer p, ItemStack box) {
        return Deckboxes.toDeckList(MTGBridge.readDeckbox(host.server, box).slots()).commanders().stream()
                .map(e -> e.card().name()).toList();
    }

    @Test
    void aDeckAddressFillsTheHeldDeckboxAndAMistypedOrMissingOneIsRefused() throws Exception {
        ServerPlayer p = holdingABox();
        // With instabuild set, the test expects the creative variant of the completion message.
        p.getAbilities().instabuild = true;
        ItemStack box = p.getMainHandItem();
        host.type(p, false, "renbefen deck import https://www.moxfield.com/decks/ElfTribe22");
        // The match is exact, so the deck name and both counts must agree: one commander plus 99
        // main cards makes the 100 reported.
        await(() -> p.systemMessages().stream().anyMatch(m -> m.getString().equals("renbefen.import.done_creative[Elf Tribe, 100, 100]")));
        assertEquals("Elf Tribe", box.getHoverName().getString());
        assertEquals(List.of("Ezuri, Renegade Leader"), cards(p, box));
        assertEquals(99, Deckboxes.toDeckList(MTGBridge.readDeckbox(host.server, box).slots()).mainCount());

        ServerPlayer q = holdingABox();
        // A misspelt host name is refused before any fetch, so the message is checked at once
        // without await.
        host.type(q, false, "renbefen deck import https://www.moxfeld.com/decks/ElfTribe22");
        assertEquals("renbefen.import.bad_url[https://www.moxfeld.com/decks/ElfTribe22]", last(q));
        // A bare deck id is accepted and fetched, so its failure comes on a later task and must be
        // awaited before the exact text is checked.
        host.type(q, false, "renbefen deck import NoSuchDeck9");
        await(() -> last(q).startsWith("renbefen.import.fetch_failed"));
        assertEquals("renbefen.import.fetch_failed[deck not found (is it public?)]", last(q));
    }

    @Test
    void aFreeImportConjuresTheDeckOnceAsTheConfigAllows() throws Exception {
        // The player is not in creative, so the import has to draw on the free allowance.
        ServerPlayer p = holdingABox();
        ItemStack box = p.getMainHandItem();
        host.type(p, false, "renbefen deck import free KondaHounds1");
        // A count of zero left after one import means this setup allows one free import, and the
        // attachment records that one use.
        await(() -> p.systemMessages().stream().anyMatch(m -> m.getString().equals("renbefen.import.free_left[0]")));
        assertEquals(List.of("Isamaru, Hound of Konda"), cards(p, box));
        assertEquals(1, p.getData(ModAttachments.FREE_IMPORTS_USED.get()));

        // The second free import is refused at once and the box keeps the first deck.
        host.type(p, false, "renbefen deck import free ElfTribe22");
        assertEquals("renbefen.import.free_used_up[1]", last(p));
        assertEquals(List.of("Isamaru, Hound of Konda"), cards(p, box));
    }

    @Test
    void aRandomDeckIsALegalOneOfTheFormatsSearchInItsBrackets() throws Exception {
        // Seed 0 asks for the first page of the search.
        var picked = online(() -> StarterDecks.randomBad(RenbefenData.formats().get("commander").orElseThrow(), new Random(0)))
                .get(20, TimeUnit.SECONDS).orElseThrow();
        // Lions Rush is of bracket 4 and Red Burn a modern deck: the search leaves them out.
        assertTrue(List.of("Konda Hounds", "Elf Tribe").contains(picked.name()), picked.name());
        // The source must be one of the two decks the search can return.
        assertTrue(picked.source().matches("https://moxfield\\.com/decks/(KondaHounds1|ElfTribe22)"), picked.source());
        assertEquals(1, picked.deck().commanderCount());
        assertEquals(99, picked.deck().mainCount());
    }

    @Test
    void aFirstLoginsStarterDeckIsAPreconOfTheWorldFormat() throws Exception {
        ServerPlayer p;
        try {
            // Setting the starter format makes the join below hand out a precon; the finally
            // clears it even if the join throws, so later joins in the run get no precon.
            RenbefenConfig.STARTER_FORMAT.set("commander");
            // The join runs inside online, so the precon fetch is not held back by the offline
            // property.
            p = online(host::join);
        } finally {
            RenbefenConfig.STARTER_FORMAT.set("");
        }
        // Waits for any starter source message, then checks the exact one on the next line.
        await(() -> p.systemMessages().stream().anyMatch(m -> m.getString().startsWith("renbefen.starter.source")));
        assertTrue(p.systemMessages().stream().anyMatch(m -> m.getString().equals("renbefen.starter.source[Commander Deck [LWC], 2024-02-09]")));
        // Finds the deckboxes the player carries using the helper in StarterDecksTest.
        ItemStack box = StarterDecksTest.carried(p, MTGBridge::isDeckbox).getFirst();
        assertTrue(List.of("Hounds of Konda", "Elven Host").contains(box.getHoverName().getString()));
        var deck = Deckboxes.toDeckList(MTGBridge.readDeckbox(host.server, box).slots());
        assertEquals(1, deck.commanderCount());
        assertEquals(99, deck.mainCount());
    }
}
