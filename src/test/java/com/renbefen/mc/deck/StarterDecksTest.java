package com.renbefen.mc.deck;

import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.registry.ModItems;
import com.renbefen.mc.world.NpcFormatSettings;
import org.junit.jupiter.api.AfterAll;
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

    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
        System.setProperty("renbefen.offline", "true");
    }

    @AfterAll
    static void online() {
        System.clearProperty("renbefen.offline");
    }

    static List<ItemStack> carried(ServerPlayer p, java.util.function.Predicate<ItemStack> which) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (which.test(p.getInventory().getItem(i))) out.add(p.getInventory().getItem(i));
        }
        return out;
    }

    static boolean told(ServerPlayer p, String key) {
        return p.systemMessages().stream().anyMatch(m -> m.getString().startsWith(key));
    }

    @Test
    void offlineAPackagedPreconArrivesInADeckbox() {
        ServerPlayer p = host.join();
        StarterDecks.givePrecon(p, "test_deck_tiny", "renbefen.starter.welcome");

        ItemStack box = carried(p, MTGBridge::isDeckbox).getFirst();
        assertEquals("Tiny Precon", box.getHoverName().getString());
        MTGBridge.DeckboxRecord record = MTGBridge.readDeckbox(host.server, box);
        assertEquals("Tiny Precon", record.name());
        var deck = Deckboxes.toDeckList(record.slots());
        assertEquals(4, deck.mainCount());
        assertEquals("Forest", deck.main().getFirst().card().name());
        assertTrue(told(p, "renbefen.starter.welcome[Tiny Precon, Tiny]"));
        assertTrue(told(p, "renbefen.starter.source[bundled precon]"));
        // The box's name is remembered for it.
        box.remove(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        assertTrue(DeckboxNames.restore(host.server, box));
        assertEquals("Tiny Precon", box.getHoverName().getString());
    }

    @Test
    void offlineAPlainStarterComesFromTheExhibitionAndCoreDecks() {
        ServerPlayer p = host.join();
        StarterDecks.give(p, "test_deck_tiny", "renbefen.starter.welcome");
        ItemStack box = carried(p, MTGBridge::isDeckbox).getFirst();
        assertEquals("Tiny Core", box.getHoverName().getString());

        // An unknown format gives nothing and says nothing.
        ServerPlayer q = host.join();
        int said = q.systemMessages().size();
        StarterDecks.give(q, "no_such_format", "renbefen.starter.welcome");
        assertTrue(carried(q, MTGBridge::isDeckbox).isEmpty());
        assertEquals(said, q.systemMessages().size());
    }

    @Test
    void aFreshCharacterGetsOneSealedBoxAtItsFirstLoginOnly() {
        ServerPlayer p = host.join();
        assertEquals(1, carried(p, s -> s.is(ModItems.BOOSTER_BOX.get())).size());
        assertTrue(told(p, "renbefen.starter.box"));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        assertEquals(1, carried(p, s -> s.is(ModItems.BOOSTER_BOX.get())).size());

        try {
            RenbefenConfig.STARTER_DECK.set(false);
            assertTrue(carried(host.join(), s -> s.is(ModItems.BOOSTER_BOX.get())).isEmpty());
        } finally {
            RenbefenConfig.STARTER_DECK.set(true);
        }
    }

    @Test
    void theWorldFormatIsTheConfiguredOneWhenKnownElseTheNpcPolicys() {
        try {
            RenbefenConfig.STARTER_FORMAT.set("test_deck_tiny");
            assertEquals("test_deck_tiny", StarterDecks.worldFormat(host.server));
            RenbefenConfig.STARTER_FORMAT.set("no_such_format");
            assertEquals(NpcFormatSettings.get(host.server).policy().enabled().stream().findFirst().orElse("commander"),
                    StarterDecks.worldFormat(host.server));
        } finally {
            RenbefenConfig.STARTER_FORMAT.set("");
        }
    }
}
