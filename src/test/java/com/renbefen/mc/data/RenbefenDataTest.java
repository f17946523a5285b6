package com.renbefen.mc.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renbefen.host.ModHost;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.core.npc.NpcDeck;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.resources.Identifier;

import static org.junit.jupiter.api.Assertions.*;

/** The data packs under src/test/resources/data/renbefen/{formats,npc_decks,...}/parts_*.json, as the server loads them. */
class RenbefenDataTest {

    @BeforeAll
    static void start() {
        ModHost.get();
    }

    private static List<String> ids(List<NpcDeck> decks) {
        return decks.stream().map(NpcDeck::id).toList();
    }

    @Test
    void legalNpcDecksAreFiledByFormatAndBracketAndTheRestDropped() {
        // The green deck names its format by alias and is filed under the format's id.
        assertEquals("parts_duo", RenbefenData.formats().get("Parts-Pair").orElseThrow().id());
        assertEquals(List.of("renbefen:parts_rakdos_2"), ids(RenbefenData.decks("parts_duo", Bracket.CORE)));
        assertEquals(List.of("renbefen:parts_green_4"), ids(RenbefenData.decks("parts_duo", Bracket.OPTIMIZED)));
        // Three copies where two are allowed, and a deck of a format nobody loaded, never load.
        assertTrue(RenbefenData.findDeck("renbefen:parts_too_many").isEmpty());
        assertTrue(RenbefenData.findDeck("renbefen:parts_stray").isEmpty());
        // Boss and plane-bound decks stay out of the regular pool but are found by id.
        assertEquals(List.of("renbefen:parts_boss_5"), ids(RenbefenData.bossDecks("parts_duo")));
        assertTrue(RenbefenData.decks("parts_duo", Bracket.COMPETITIVE).isEmpty());
        assertTrue(RenbefenData.decks("parts_duo", Bracket.UPGRADED).isEmpty());
        assertTrue(RenbefenData.findDeck("renbefen:parts_bound_3").isPresent());
        assertTrue(RenbefenData.findDeck("renbefen:parts_boss_5").isPresent());
    }

    @Test
    void pickDeckWidensFromTheWantedBracketLowerFirst() {
        Random rng = new Random(3);
        // Nothing regular at 3: the lower neighbour (2) wins over the higher one (4).
        assertEquals("renbefen:parts_rakdos_2", RenbefenData.pickDeck("parts_duo", Bracket.UPGRADED, rng).orElseThrow().id());
        assertEquals("renbefen:parts_rakdos_2", RenbefenData.pickDeck("parts_duo", Bracket.EXHIBITION, rng).orElseThrow().id());
        assertTrue(RenbefenData.pickDeck("parts_solo", Bracket.CORE, rng).isEmpty());
        // With a preference, plane-bound decks take part; a preference nothing meets falls back.
        assertEquals("renbefen:parts_bound_3",
                RenbefenData.pickDeck("parts_duo", Bracket.UPGRADED, rng, NpcDeck::planeBound).orElseThrow().id());
        assertEquals("renbefen:parts_rakdos_2",
                RenbefenData.pickDeck("parts_duo", Bracket.UPGRADED, rng, d -> false).orElseThrow().id());
    }

    @Test
    void aBossIsFoundByItsShortIdAndPlaysItsOwnDeck() {
        BossDef lord = RenbefenData.boss("parts_lord").orElseThrow();
        assertEquals("renbefen:parts_lord", lord.id());
        assertEquals("R", lord.primary());
        assertTrue(RenbefenData.bossesOf("parts_plane").contains(lord));
        assertEquals("renbefen:parts_boss_5", RenbefenData.bossDeck("parts_duo", lord, new Random(1)).orElseThrow().id());
        // Boss skins are never handed to ordinary mages, however well their colours match.
        assertNotEquals("parts_lord", RenbefenData.pickSkin(Set.of("R"), new Random(1)).orElseThrow().id());
    }

    @Test
    void boosterSetsLoadAndAnEmptyPackKeepsThePool() {
        BoosterPool.BoosterSet pts = RenbefenData.boosters().find("PTS").orElseThrow();
        assertEquals(new BoosterPool.BoosterSet("pts", "Parts Set", 0.5, BoosterPool.Tier.RARE, false), pts);
        BoosterPool before = RenbefenData.boosters();
        RenbefenData.applyBoosters(Map.of());
        assertSame(before, RenbefenData.boosters());
    }

    @Test
    void cardsAreFoundInPoolsThenInRegularDecks() {
        assertEquals("Parts Pool", RenbefenData.cardPool("parts_pool").orElseThrow().name());
        assertEquals("uncommon", RenbefenData.findCard("parts bolt").orElseThrow().rarity());
        assertEquals("Parts Shock", RenbefenData.findCard("PARTS SHOCK").orElseThrow().name());
        // Plane-bound and boss decks are not searched.
        assertEquals(Optional.empty(), RenbefenData.findCard("Parts Vine"));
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
