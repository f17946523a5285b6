/*
 * Two end-to-end checks. The first posts config events on the host's mod bus and checks that deck
 * validation follows the server config's ban switch. The second runs the host in a child JVM with
 * a pregeneration request in its environment and reads the chunk count from its log.
 */
package com.renbefen.mc;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.format.FormatRegistry;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import static org.junit.jupiter.api.Assertions.*;

class RenbefenModTest {

    @Test
    void theServerConfigsBanSwitchReachesDeckValidation() {
        ModHost host = ModHost.get();
        // The server config is the one built from RenbefenConfig.SPEC, and orElseThrow fails the
        // test if the container registered none.
        ModConfig server = host.container.getConfigs().stream().filter(c -> c.getSpec() == RenbefenConfig.SPEC).findFirst().orElseThrow();
        var modern = FormatRegistry.parse("modern", JsonParser.parseString("{\"legality_key\":\"modern\"}").getAsJsonObject());
        List<DeckList.Entry> main = new ArrayList<>();
        // Sixty distinct cards, one copy each, with only C0 banned under the format's modern key,
        // so the deck's legality turns on that single ban.
        for (int i = 0; i < 60; i++) main.add(new DeckList.Entry(new CardInfo("C" + i, "s", "1", "Instant", Set.of(),
                Map.of("modern", i == 0 ? "banned" : "legal"), 0, "common"), 1));
        DeckList deck = new DeckList(List.of(), main, List.of());
        try {
            RenbefenConfig.DUEL_BANS.set(false);
            host.modBus.post(new ModConfigEvent.Reloading(server));
            assertTrue(DeckValidator.validate(deck, modern).legal());
            // After the unloading event the same deck fails, so the ban applies again.
            host.modBus.post(new ModConfigEvent.Unloading(server));
            assertFalse(DeckValidator.validate(deck, modern).legal());
        } finally {
            // Both the config value and the validator's own switch are restored in finally, so
            // later tests start with bans on even if an assertion above failed.
            RenbefenConfig.DUEL_BANS.set(true);
            DeckValidator.bans(true);
        }
    }

    @Test
    void theStartWithRenbefenPregenMakesItsChunksThenTheHaltedHostEnds() throws Exception {
        // The README's start in a JVM of its own, its console left open: the environment asks for one chunk of Innistrad.
        Path log = Files.createTempFile("renbefen-pregen", ".log");
        // The child runs ModHost's main with this JVM's java command and classpath, and its output
        // and errors go into one temp log.
        ProcessBuilder start = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp", System.getProperty("java.class.path"),
                "-Drenbefen.offline=true", ModHost.class.getName()).redirectErrorStream(true).redirectOutput(log.toFile());
        start.environment().put("RENBEFEN_PREGEN", "renbefen:innistrad;0;0;0;0");
        Process started = start.start();
        try {
            started.getOutputStream().write("wait 40\n".getBytes(StandardCharsets.UTF_8));
            started.getOutputStream().flush();
            // waitFor returns false if the child is still alive after 120 seconds.
            assertTrue(started.waitFor(120, TimeUnit.SECONDS), "the host still runs");
            assertTrue(Files.readString(log).contains("PREGEN: done, 1 chunks"), Files.readString(log));
        } finally {
            started.destroyForcibly();
            Files.delete(log);
        }
    }
}
