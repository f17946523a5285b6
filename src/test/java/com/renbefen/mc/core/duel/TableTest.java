/*
 * Checks how TableSession validates seats for each mode, and how TabletopEngine runs sessions that
 * end by declaration, concession or stop. Each session reports to a DuelEngine.Listener. The two
 * formats are parsed from JSON objects: COMMANDER has a command_zone entry and MODERN has none.
 */
package com.renbefen.mc.core.duel;

import com.google.gson.JsonParser;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.format.FormatRegistry;
import com.renbefen.mc.core.format.GameFormat;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class TableTest {

    /**
     * COMMANDER differs from MODERN only by carrying a command_zone object.
     */
    static final GameFormat COMMANDER = FormatRegistry.parse("commander", JsonParser.parseString("{\"command_zone\":{}}").getAsJsonObject());
    static final GameFormat MODERN = FormatRegistry.parse("modern", JsonParser.parseString("{}").getAsJsonObject());
    static final DeckList EMPTY = new DeckList(List.of(), List.of(), List.of());

    /**
     * Every seat shares the name "s", the empty deck and an empty optional, so only the role
     * varies between seats.
     */
    static TableSession.Seat seat(TableSession.Role r) {
        return new TableSession.Seat("s", r, EMPTY, Optional.empty());
    }

    @Test
    void tablesCheckTheirSeatsPerMode() {
        var h = seat(TableSession.Role.HUMAN);
        var ai = seat(TableSession.Role.AI);
        // A DUEL is a valid NPC duel with one human and one AI, but not with two humans, and three
        // seats make it invalid.
        assertTrue(new TableSession(MODERN, TableSession.Mode.DUEL, List.of(h, ai)).validNpcDuel());
        assertFalse(new TableSession(MODERN, TableSession.Mode.DUEL, List.of(h, h)).validNpcDuel());
        assertFalse(new TableSession(MODERN, TableSession.Mode.DUEL, List.of(h, ai, ai)).valid());
        // A commander pod is valid with four seats, invalid with five, and invalid for MODERN with
        // two seats.
        assertTrue(new TableSession(COMMANDER, TableSession.Mode.COMMANDER_POD, List.of(h, ai, ai, ai)).valid());
        assertFalse(new TableSession(COMMANDER, TableSession.Mode.COMMANDER_POD, List.of(h, ai, ai, ai, ai)).valid());
        assertFalse(new TableSession(MODERN, TableSession.Mode.COMMANDER_POD, List.of(h, ai)).valid());
        // WATCH needs at least two seats, all of them AI.
        assertTrue(new TableSession(MODERN, TableSession.Mode.WATCH, List.of(ai, ai)).valid());
        assertFalse(new TableSession(MODERN, TableSession.Mode.WATCH, List.of(h, ai)).valid());
        assertFalse(new TableSession(MODERN, TableSession.Mode.WATCH, List.of(ai)).valid());
    }

    @Test
    void aTabletopDuelEndsOnceByDeclarationConcessionOrStop() {
        List<Object> heard = new ArrayList<>();
        // The listener records life updates and results in heard, so the tests can check the order
        // and number of callbacks.
        DuelEngine.Listener l = new DuelEngine.Listener() {
            public void log(String text) { }
            public void life(int seat, int life) { heard.add("life " + seat + " " + life); }
            public void finished(DuelEngine.Result r) { heard.add(r); }
        };
        var seats = List.of(new DuelEngine.Seat("A", DuelEngine.SeatKind.HUMAN, EMPTY, Optional.empty()),
                new DuelEngine.Seat("B", DuelEngine.SeatKind.AI, EMPTY, Optional.empty()));
        TabletopEngine engine = new TabletopEngine();
        assertTrue(engine.availability().ok());
        DuelSession s = engine.start(new DuelEngine.Setup(MODERN, seats, 1L), l);
        // Starting a session reports 20 life for each seat, in seat order, before anything else
        // happens.
        assertEquals(List.of("life 0 20", "life 1 20"), heard);
        assertTrue(s.result().isEmpty());
        // Only the first declaration is taken, and once a result exists a later one returns false.
        assertTrue(s.declareWinner(1));
        assertFalse(s.declareWinner(0));
        // Stopping after a declaration keeps the declared result, and a heard size of 3 shows that
        // finished was reported only once.
        s.stop();
        assertEquals(new DuelEngine.Result(1, "declared", 0), s.result().orElseThrow());
        assertEquals(3, heard.size());

        DuelSession c = engine.start(new DuelEngine.Setup(MODERN, seats, 1L), l);
        // When seat 0 concedes in a two-seat duel, seat 1 wins.
        c.concede(0);
        assertEquals(1, c.result().orElseThrow().winnerSeat());
        DuelSession st = engine.start(new DuelEngine.Setup(MODERN, seats, 1L), l);
        st.stop();
        // Stopping with no result ends the session as a draw, and declaring seat 5 afterwards is
        // refused.
        assertEquals(DuelEngine.Result.DRAW, st.result().orElseThrow().winnerSeat());
        assertFalse(st.declareWinner(5));
    }
}
