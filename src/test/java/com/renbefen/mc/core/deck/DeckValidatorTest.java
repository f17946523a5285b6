/*
 * Checks `DeckValidator.validate` against formats parsed from small JSON objects. Each problem is
 * a readable sentence, and the list is compared in order. The validator keeps two static switches,
 * `bans` and `catalog`, so every test that changes one sets it back: bans in `@AfterEach`, and the
 * catalog in a finally block.
 */
package com.renbefen.mc.core.deck;

import com.google.gson.JsonParser;
import com.renbefen.mc.core.format.FormatRegistry;
import com.renbefen.mc.core.format.GameFormat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DeckValidatorTest {

    /**
     * Only a name and a legality key are given. The asserts show what the defaults enforce: at
     * least 60 cards, 4 copies and a 15-card sideboard.
     */
    static final GameFormat MODERN = FormatRegistry.parse("modern",
            JsonParser.parseString("{\"name\":\"Modern\",\"legality_key\":\"modern\"}").getAsJsonObject());
    /**
     * Commander requires exactly 100 cards, one copy each and no sideboard, and has a command
     * zone.
     */
    static final GameFormat COMMANDER = FormatRegistry.parse("commander", JsonParser.parseString(
            "{\"name\":\"Commander\",\"legality_key\":\"commander\",\"deck_size\":{\"min\":100,\"max\":100},"
                    + "\"max_copies\":1,\"sideboard_max\":0,\"command_zone\":{}}").getAsJsonObject());

    /**
     * An instant with a single legality entry under the given key.
     */
    static CardInfo card(String name, String key, String legality) {
        return new CardInfo(name, "set", "1", "Instant", Set.of(), Map.of(key, legality), 0, "common");
    }

    /**
     * Each of the n filler cards is a distinct one-copy card, so filler never exceeds a copy
     * limit.
     */
    static List<DeckList.Entry> filler(String key, int n) {
        List<DeckList.Entry> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(new DeckList.Entry(card("Filler " + i, key, "legal"), 1));
        return out;
    }

    @AfterEach
    void restore() {
        // The ban switch is static, so it is turned back on after each test.
        DeckValidator.bans(true);
    }

    @Test
    void legalDeckPassesAndBannedOrRestrictedCardsFollowTheBanSwitch() {
        // 56 filler cards plus 1 banned and 3 restricted make exactly 60, so only the bans can
        // fail.
        List<DeckList.Entry> main = filler("modern", 56);
        main.add(new DeckList.Entry(card("Forbidden", "modern", "banned"), 1));
        main.add(new DeckList.Entry(card("Rare Relic", "modern", "restricted"), 3));
        DeckList deck = new DeckList(List.of(), main, List.of());

        var on = DeckValidator.validate(deck, MODERN);
        assertFalse(on.legal());
        // A restricted card allows 1 copy. Its problem comes before the banned card's.
        assertEquals(List.of("Rare Relic: 3 copies, Modern allows 1.", "Forbidden is banned in Modern."), on.problems());

        DeckValidator.bans(false);
        // With bans off, both the banned card and the 3 restricted copies pass.
        assertTrue(DeckValidator.validate(deck, MODERN).legal());
    }

    @Test
    void banSwitchLeavesTheOtherRulesInForce() {
        DeckValidator.bans(false);
        // 55 + 5 + 1 = 61 cards, so size passes and only copies and legality are left to fail.
        List<DeckList.Entry> main = filler("modern", 55);
        main.add(new DeckList.Entry(card("Bolt", "modern", "legal"), 5));
        main.add(new DeckList.Entry(card("Stranger", "modern", "not_legal"), 1));
        var r = DeckValidator.validate(new DeckList(List.of(), main, List.of()), MODERN);
        assertEquals(List.of("Bolt: 5 copies, Modern allows 4.", "Stranger is not legal in Modern."), r.problems());
    }

    @Test
    void sizeChecksCountCommandersAndExemptOneCompanion() {
        CardInfo commander = new CardInfo("Leader", "s", "1", "Legendary Creature", Set.of("G"),
                Map.of("commander", "legal"), 0, "rare");
        // The commander counts toward the deck size: 1 + 99 = 100.
        DeckList deck = new DeckList(List.of(new DeckList.Entry(commander, 1)), filler("commander", 99), List.of());
        assertTrue(DeckValidator.validate(deck, COMMANDER).legal());

        // The trailing true marks this card as the companion.
        CardInfo companion = new CardInfo("Pal", "s", "2", "Creature", Set.of(), Map.of("modern", "legal"), 0,
                "rare", "", true);
        var side = new ArrayList<>(filler("modern", 15));
        side.add(new DeckList.Entry(companion, 1));
        // 15 sideboard cards plus the companion pass, since the companion is not counted.
        assertTrue(DeckValidator.validate(new DeckList(List.of(), filler("modern", 60), side), MODERN).legal());
        side.add(new DeckList.Entry(card("Extra", "modern", "legal"), 1));
        assertEquals(List.of("Sideboard has 16 cards besides your companion; Modern allows 15."),
                DeckValidator.validate(new DeckList(List.of(), filler("modern", 60), side), MODERN).problems());

        // One card short of the 60 minimum.
        assertEquals(List.of("Deck has 59 cards; Modern needs at least 60."),
                DeckValidator.validate(new DeckList(List.of(), filler("modern", 59), List.of()), MODERN).problems());
    }

    @Test
    void copiesAreSummedByNameAndBasicsOrAnyNumberCardsAreFree() {
        CardInfo bolt = card("Bolt", "modern", "legal");
        // The same name in another printing counts toward Bolt's copies: 3 + 2 = 5.
        CardInfo boltOtherPrint = new CardInfo("Bolt", "other", "9", "Instant", Set.of(), Map.of("modern", "legal"), 0, "common");
        CardInfo forest = new CardInfo("Forest", "s", "1", "Basic Land — Forest", Set.of(), Map.of("modern", "legal"), 0, "common");
        // The oracle text lets any number of Rats through, and the basic Forest is free too; only
        // Bolt is reported.
        CardInfo rats = new CardInfo("Rats", "s", "2", "Creature", Set.of(), Map.of("modern", "legal"),
                CardInfo.copyLimitFromOracle("A deck can have any number of cards named Rats."), "common");
        var main = new ArrayList<>(List.of(new DeckList.Entry(bolt, 3), new DeckList.Entry(boltOtherPrint, 2),
                new DeckList.Entry(forest, 30), new DeckList.Entry(rats, 25)));
        assertEquals(List.of("Bolt: 5 copies, Modern allows 4."),
                DeckValidator.validate(new DeckList(List.of(), main, List.of()), MODERN).problems());
    }

    @Test
    void commandZoneCountAndColourIdentity() {
        CardInfo commander = new CardInfo("Leader", "s", "1", "Legendary Creature", Set.of("G"),
                Map.of("commander", "legal"), 0, "rare");
        var main = filler("commander", 98);
        // 98 filler cards, 1 red card and the commander make 100, so only colour identity fails.
        main.add(new DeckList.Entry(new CardInfo("Red Thing", "s", "5", "Instant", Set.of("R"),
                Map.of("commander", "legal"), 0, "common"), 1));
        var r = DeckValidator.validate(new DeckList(List.of(new DeckList.Entry(commander, 1)), main, List.of()), COMMANDER);
        assertEquals(List.of("Red Thing [R] is outside your commander's color identity [G]."), r.problems());

        // 100 cards with no commander fail only the command-zone count.
        var none = DeckValidator.validate(new DeckList(List.of(), filler("commander", 100), List.of()), COMMANDER);
        assertEquals(List.of("Commander needs 1 card(s) in the command zone; you have 0."), none.problems());

        // Placing a card in the command zone under Modern is its own problem.
        var modernWithCommander = DeckValidator.validate(
                new DeckList(List.of(new DeckList.Entry(card("X", "modern", "legal"), 1)), filler("modern", 60), List.of()), MODERN);
        assertEquals(List.of("Modern has no command zone; move your commander into the deck."), modernWithCommander.problems());
    }

    @Test
    void unreleasedCardsAreWaivedOnlyThroughAnInstalledCatalog() {
        // Fresh has no legality entries at all.
        CardInfo fresh = new CardInfo("Fresh", "new", "1", "Instant", Set.of(), Map.of(), 0, "common");
        var main = filler("modern", 59);
        main.add(new DeckList.Entry(fresh, 1));
        DeckList deck = new DeckList(List.of(), main, List.of());
        assertEquals(List.of("Fresh has no legality data for Modern (re-fetch the card)."),
                DeckValidator.validate(deck, MODERN).problems());
        try {
            // A ready catalog that finds no facts for any set code lets the card without legality
            // data pass.
            DeckValidator.catalog(new SetCatalog() {
                public boolean ready() { return true; }
                public java.util.Optional<Facts> find(String code) { return java.util.Optional.empty(); }
            });
            assertTrue(DeckValidator.validate(deck, MODERN).legal());
        } finally {
            // Clears the static catalog so that other tests validate without one.
            DeckValidator.catalog(null);
        }
    }

    @Test
    void deckListCountsAndOrder() {
        var a = new DeckList.Entry(card("A", "k", "legal"), 1);
        var b = new DeckList.Entry(card("B", "k", "legal"), 3);
        var c = new DeckList.Entry(card("C", "k", "legal"), 2);
        DeckList d = new DeckList(List.of(a), List.of(b), List.of(c));
        // `everything` lists commanders, then main, then sideboard.
        assertEquals(List.of(a, b, c), d.everything());
        assertEquals(1, d.commanderCount());
        // Counts add up quantities, not entries.
        assertEquals(3, d.mainCount());
        assertEquals(2, d.sideCount());
    }

    @Test
    void twoPicturedTellsDoubleFacedCardsFromSplitAndAdventureCards() {
        assertTrue(dfc("Delver of Secrets // Insectile Aberration", "Creature — Human Wizard // Creature — Human Insect"));
        // Faces with different types, even Sorcery and Land, count as two-pictured.
        assertTrue(dfc("Bala Ged Recovery // Bala Ged Sanctuary", "Sorcery // Land"));
        assertFalse(dfc("Fire // Ice", "Instant // Instant"));
        // A split card whose halves are both Instant and an adventure card are not two-pictured,
        // nor is a one-faced card.
        assertFalse(dfc("Bonecrusher Giant // Stomp", "Creature — Giant // Instant — Adventure"));
        assertFalse(dfc("Lightning Bolt", "Instant"));
    }

    static boolean dfc(String name, String type) {
        return new CardInfo(name, "s", "1", type, Set.of(), Map.of(), 0, "rare").twoPictured();
    }
}
