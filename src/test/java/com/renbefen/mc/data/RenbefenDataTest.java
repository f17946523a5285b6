package com.renbefen.mc.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renbefen.host.ModHost;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.core.npc.NpcDeck;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.resources.Identifier;

import static org.junit.jupiter.api.Assertions.*;

/** The shipped data packs (data/renbefen/...), as the server loads them. */
class RenbefenDataTest {

    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
    }

    private static List<String> ids(List<NpcDeck> decks) {
        return decks.stream().map(NpcDeck::id).toList();
    }

    @Test
    void legalNpcDecksAreFiledByFormatAndBracketAndTheRestDropped() throws Exception {
        // The shipped decks, as the loader is handed them, and two broken ones the shipped data can't show.
        Map<Identifier, JsonElement> files = new HashMap<>();
        host.server.getResourceManager().listResources("npc_decks", id -> true).forEach((f, r) -> {
            try (var in = r.openAsReader()) {
                files.put(Identifier.fromNamespaceAndPath(f.getNamespace(), f.getPath().replaceAll("^npc_decks/|\\.json$", "")),
                        JsonParser.parseReader(in));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        try (var in = new InputStreamReader(RenbefenDataTest.class.getResourceAsStream("/data/renbefen/npc_decks/bad_decks.json"),
                StandardCharsets.UTF_8)) {
            JsonParser.parseReader(in).getAsJsonObject().entrySet()
                    .forEach(e -> files.put(Identifier.fromNamespaceAndPath("renbefen", "bad/" + e.getKey()), e.getValue()));
        }
        RenbefenData.applyDecks(files);
        // Decks name their format by id or alias and are filed under the format's id.
        assertEquals("oldschool", RenbefenData.formats().get("Old-School").orElseThrow().id());
        assertEquals(List.of("renbefen:modern/rakdos_burn"), ids(RenbefenData.decks("modern", Bracket.CORE)));
        assertEquals(List.of("renbefen:modern/stompy"), ids(RenbefenData.decks("modern", Bracket.OPTIMIZED)));
        // Five copies where four are allowed, and a deck of a format nobody loaded, never load.
        assertTrue(RenbefenData.findDeck("renbefen:bad/too_many").isEmpty());
        assertTrue(RenbefenData.findDeck("renbefen:bad/stray").isEmpty());
        // Boss and plane-bound decks stay out of the regular pool but are found by id.
        assertEquals(List.of("renbefen:commander/grand_cenobite"), ids(RenbefenData.bossDecks("commander")));
        assertEquals(List.of("renbefen:commander/whispering_one"), ids(RenbefenData.decks("commander", Bracket.COMPETITIVE)));
        assertTrue(RenbefenData.decks("modern", Bracket.UPGRADED).isEmpty());
        assertTrue(RenbefenData.findDeck("renbefen:modern/lorwyn_elves").isPresent());
        assertTrue(RenbefenData.findDeck("renbefen:commander/grand_cenobite").isPresent());
    }

    @Test
    void pickDeckWidensFromTheWantedBracketLowerFirst() {
        Random rng = new Random(3);
        // Nothing regular at 3: the lower neighbour (2) wins over the higher one (4).
        assertEquals("renbefen:modern/rakdos_burn", RenbefenData.pickDeck("modern", Bracket.UPGRADED, rng).orElseThrow().id());
        assertEquals("renbefen:modern/rakdos_burn", RenbefenData.pickDeck("modern", Bracket.EXHIBITION, rng).orElseThrow().id());
        assertTrue(RenbefenData.pickDeck("brawl", Bracket.CORE, rng).isEmpty());
        // With a preference, plane-bound decks take part; a preference nothing meets falls back.
        assertEquals("renbefen:modern/lorwyn_elves",
                RenbefenData.pickDeck("modern", Bracket.UPGRADED, rng, NpcDeck::planeBound).orElseThrow().id());
        assertEquals("renbefen:modern/rakdos_burn",
                RenbefenData.pickDeck("modern", Bracket.UPGRADED, rng, d -> false).orElseThrow().id());
    }

    @Test
    void aBossIsFoundByItsShortIdAndPlaysItsOwnDeck() {
        BossDef norn = RenbefenData.boss("elesh_norn").orElseThrow();
        assertEquals("renbefen:elesh_norn", norn.id());
        assertEquals("W", norn.primary());
        assertEquals(norn, RenbefenData.gatekeeper("fair_basilica").orElseThrow());
        assertEquals("renbefen:mother_of_machines", RenbefenData.rushIn("seedcore").orElseThrow().id());
        assertTrue(RenbefenData.bossesOf("renbefen").contains(RenbefenData.boss("slobad").orElseThrow()));
        assertEquals("renbefen:commander/grand_cenobite", RenbefenData.bossDeck("commander", norn, new Random(1)).orElseThrow().id());
        // Without a deck of its own, a boss plays a deck of its colours.
        assertEquals("renbefen:commander/core_augur",
                RenbefenData.bossDeck("commander", RenbefenData.boss("jin_gitaxias").orElseThrow(), new Random(1)).orElseThrow().id());
        // Boss skins are never handed to ordinary mages, however well their colours match.
        assertEquals("pyromancer", RenbefenData.pickSkin(Set.of("R"), new Random(1)).orElseThrow().id());
    }

    @Test
    void boosterSetsLoadAndAnEmptyPackKeepsThePool() {
        BoosterPool.BoosterSet eld = RenbefenData.boosters().find("ELD").orElseThrow();
        assertEquals(new BoosterPool.BoosterSet("eld", "Throne of Eldraine", 0.8, BoosterPool.Tier.UNCOMMON, false), eld);
        BoosterPool before = RenbefenData.boosters();
        RenbefenData.applyBoosters(Map.of());
        assertSame(before, RenbefenData.boosters());
    }

    @Test
    void cardsAreFoundInPoolsThenInRegularDecks() {
        assertEquals("rare", RenbefenData.findCard("goblin chainwhirler").orElseThrow().rarity());
        assertEquals("Sol Ring", RenbefenData.findCard("SOL RING").orElseThrow().name());
        // Plane-bound and boss decks are not searched.
        assertEquals(Optional.empty(), RenbefenData.findCard("Elesh Norn, Grand Cenobite"));
    }

    @Test
    void missionsLoadPerPlaneWithTheCapstoneLastAndABadFileAddsNone() throws Exception {
        List<Mission> ms = RenbefenData.missions("innistrad");
        assertTrue(ms.getLast().capstone());
        assertEquals("boss", ms.getLast().objective().type());
        assertTrue(ms.getLast().reward().boosters() > 0);
        // The shipped files again, with one whose objective type is unknown: that plane gets none.
        Map<Identifier, JsonElement> files = new java.util.HashMap<>();
        for (var e : ModHost.get().server.getResourceManager().listResources("missions", id -> true).entrySet()) {
            try (var in = e.getValue().openAsReader()) {
                files.put(Identifier.fromNamespaceAndPath("renbefen", e.getKey().getPath().replaceAll("^missions/|\\.json$", "")),
                        JsonParser.parseReader(in));
            }
        }
        files.put(Identifier.fromNamespaceAndPath("renbefen", "badplane"), JsonParser.parseString(
                "{\"missions\": [{\"id\": \"odd\", \"title\": \"Odd\", \"objective\": {\"type\": \"juggle\"}}]}"));
        RenbefenData.applyMissions(files);
        assertFalse(RenbefenData.missionPlanes().contains("badplane"));
        assertEquals(files.size() - 1, RenbefenData.missionPlanes().size());
        assertEquals(ms, RenbefenData.missions("innistrad"));
    }

    @Test
    void cardTagsFallBackToTheFirstHalfOfASplitCard() {
        assertEquals(Set.of("burn"), RenbefenData.cardTags("Lightning Bolt"));
        // An adventure card is tagged by its own name, and found by its full two-part name.
        assertEquals(Set.of("burn"), RenbefenData.cardTags("Bonecrusher Giant // Stomp"));
        assertEquals(Set.of(), RenbefenData.cardTags("Stomp // Bonecrusher Giant"));
        assertEquals(Set.of(), RenbefenData.cardTags(null));
    }
}
