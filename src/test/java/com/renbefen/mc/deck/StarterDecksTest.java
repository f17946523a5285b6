/*
 * Tests how StarterDecks hands out decks and a sealed booster box, with no network access. Decks
 * come either from a packaged precon or from the loaded exhibition and core decks, and an unknown
 * format gives nothing. After each give the server's pending tasks are run, so any work queued on
 * the server finishes before the checks. Tests that change RenbefenConfig restore the old value in
 * a finally block, so later tests see the default settings.
 */
package com.renbefen.mc.deck;

import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.registry.ModItems;
import com.renbefen.mc.world.NpcFormatSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import static org.junit.jupiter.api.Assertions.*;

class StarterDecksTest {

    /**
     * Fetched once before all tests and shared by them.
     */
    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
    }

    /**
     * Returns the inventory's own stacks, not copies, so changes made to them reach the player.
     */
    static List<ItemStack> carried(ServerPlayer p, java.util.function.Predicate<ItemStack> which) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (which.test(p.getInventory().getItem(i))) out.add(p.getInventory().getItem(i));
        }
        return out;
    }

    /** A fresh player, without the starter deck it was handed at login. */
    static ServerPlayer fresh() {
        ServerPlayer p = host.join();
        // Setting the count to zero empties each starter deckbox in place, so later checks see
        // only what the test gives.
        for (ItemStack box : carried(p, MTGBridge::isDeckbox)) box.setCount(0);
        return p;
    }

    /**
     * In this host a message reads as its key with its arguments in brackets, as the assertions
     * below show, so a prefix match checks both.
     */
    static boolean told(ServerPlayer p, String key) {
        return p.systemMessages().stream().anyMatch(m -> m.getString().startsWith(key));
    }

    @Test
    void offlineAPackagedPreconArrivesInADeckbox() {
        ServerPlayer p = fresh();
        StarterDecks.givePrecon(p, "commander", "renbefen.starter.welcome");
        host.server.runAllTasks();

        ItemStack box = carried(p, MTGBridge::isDeckbox).getFirst();
        assertEquals("Elf Precon", box.getHoverName().getString());
        MTGBridge.DeckboxRecord record = MTGBridge.readDeckbox(host.server, box);
        assertEquals("Elf Precon", record.name());
        var deck = Deckboxes.toDeckList(record.slots());
        // A Commander precon holds 100 cards counting the commander.
        assertEquals(100, deck.commanderCount() + deck.mainCount());
        assertTrue(deck.everything().stream().anyMatch(e -> e.card().name().equals("Ezuri, Renegade Leader")));
        assertTrue(told(p, "renbefen.starter.welcome[Elf Precon, Commander]"));
        assertTrue(told(p, "renbefen.starter.source[bundled precon]"));
        // The box's name is remembered for it.
        box.remove(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        // With its custom name removed, the box's name is restored from what the server remembers
        // for it.
        assertTrue(DeckboxNames.restore(host.server, box));
        assertEquals("Elf Precon", box.getHoverName().getString());
    }

    @Test
    void offlineAPlainStarterComesFromTheExhibitionAndCoreDecks() {
        ServerPlayer p = fresh();
        // For Pauper no precon is packaged, and a plain starter is assembled from the loaded
        // decks.
        StarterDecks.give(p, "pauper", "renbefen.starter.welcome");
        host.server.runAllTasks();
        ItemStack box = carried(p, MTGBridge::isDeckbox).getFirst();
        assertEquals("Bolts and Bears", box.getHoverName().getString());

        // An unknown format gives nothing and says nothing.
        ServerPlayer q = fresh();
        // The message count before the call, to show the unknown format adds no message.
        int said = q.systemMessages().size();
        StarterDecks.give(q, "no_such_format", "renbefen.starter.welcome");
        host.server.runAllTasks();
        assertTrue(carried(q, MTGBridge::isDeckbox).isEmpty());
        assertEquals(said, q.systemMessages().size());
    }

    @Test
    void aFreshCharacterGetsOneSealedBoxAtItsFirstLoginOnly() {
        ServerPlayer p = host.join();
        assertEquals(1, carried(p, s -> s.is(ModItems.BOOSTER_BOX.get())).size());
        assertTrue(told(p, "renbefen.starter.box"));
        // A second login event for the same player gives no second box.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        assertEquals(1, carried(p, s -> s.is(ModItems.BOOSTER_BOX.get())).size());

        try {
            RenbefenConfig.STARTER_DECK.set(false);
            // With starter decks turned off, a newly joined player gets no box at all.
            assertTrue(carried(host.join(), s -> s.is(ModItems.BOOSTER_BOX.get())).isEmpty());
        } finally {
            RenbefenConfig.STARTER_DECK.set(true);
        }
    }

    @Test
    void theWorldFormatIsTheConfiguredOneWhenKnownElseTheNpcPolicys() {
        try {
            // The format is named by its alias and resolved to its id, "oldschool".
            RenbefenConfig.STARTER_FORMAT.set("Old-School");
            assertEquals("oldschool", StarterDecks.worldFormat(host.server));
            RenbefenConfig.STARTER_FORMAT.set("no_such_format");
            // An unknown configured format falls back to the first format the NPC policy enables,
            // or to "commander" if none is enabled.
            assertEquals(NpcFormatSettings.get(host.server).policy().enabled().stream().findFirst().orElse("commander"),
                    StarterDecks.worldFormat(host.server));
        } finally {
            // Resets the setting to empty so later tests see the default.
            RenbefenConfig.STARTER_FORMAT.set("");
        }
    }
}
