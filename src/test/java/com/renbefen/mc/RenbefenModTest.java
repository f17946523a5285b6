package com.renbefen.mc;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.format.FormatRegistry;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import static org.junit.jupiter.api.Assertions.*;

class RenbefenModTest {

    @Test
    void theServerConfigsBanSwitchReachesDeckValidation() {
        ModHost host = ModHost.get();
        ModConfig server = host.container.getConfigs().stream().filter(c -> c.getSpec() == RenbefenConfig.SPEC).findFirst().orElseThrow();
        var modern = FormatRegistry.parse("modern", JsonParser.parseString("{\"legality_key\":\"modern\"}").getAsJsonObject());
        List<DeckList.Entry> main = new ArrayList<>();
        for (int i = 0; i < 60; i++) main.add(new DeckList.Entry(new CardInfo("C" + i, "s", "1", "Instant", Set.of(),
                Map.of("modern", i == 0 ? "banned" : "legal"), 0, "common"), 1));
        DeckList deck = new DeckList(List.of(), main, List.of());
        try {
            RenbefenConfig.DUEL_BANS.set(false);
            host.modBus.post(new ModConfigEvent.Reloading(server));
            assertTrue(DeckValidator.validate(deck, modern).legal());
            host.modBus.post(new ModConfigEvent.Unloading(server));
            assertFalse(DeckValidator.validate(deck, modern).legal());
        } finally {
            RenbefenConfig.DUEL_BANS.set(true);
            DeckValidator.bans(true);
        }
    }
}
