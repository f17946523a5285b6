/*
 * Records a short duel into a ReplayLog and rebuilds it with ReplayModel.at, which folds the first
 * n events into a board, life totals, attackers, turn, log and winner. A second test checks the
 * JSON event that a token's move produces.
 */
package com.renbefen.mc.core.replay;

import com.renbefen.mc.core.duel.DuelEngine;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ReplayTest {

    @Test
    void recordedEventsFoldBackIntoTheBoard() {
        // Event order is turn, bear enters, tap, life, combat, five log lines, bear leaves,
        // finish. at(events, 5) therefore stops just after combat, with the bear still on the
        // battlefield.
        ReplayLog log = new ReplayLog();
        var bear = new DuelEngine.CardRef(7, "Bear", "ABC", "12", false);
        log.add(ReplayLog.turn(1, 0));
        log.add(ReplayLog.moved(bear, 0, DuelEngine.Zone.HAND, DuelEngine.Zone.BATTLEFIELD, false, false, true));
        log.add(ReplayLog.tapped(7, true));
        log.add(ReplayLog.life(1, 17));
        log.add(ReplayLog.combat(List.of(7), Map.of()));
        for (int i = 0; i < 5; i++) log.add(ReplayLog.log("line " + i));
        log.add(ReplayLog.moved(bear, 0, DuelEngine.Zone.BATTLEFIELD, DuelEngine.Zone.GRAVEYARD, false, false, true));
        log.add(ReplayLog.finished(new DuelEngine.Result(0, "life", 1)));

        var events = log.events();
        ReplayModel mid = ReplayModel.at(events, 5);
        ReplayModel.Card c = mid.battlefield.get(7);
        // The art key is the set code lower-cased, a slash, then the number.
        assertEquals("abc/12", c.art);
        assertTrue(c.tapped && c.creature && !c.land);
        assertEquals(17, mid.life.get(1));
        assertTrue(mid.attackers.contains(7));
        assertEquals(1, mid.turn);
        assertNull(mid.winner);

        ReplayModel end = ReplayModel.at(events, events.size());
        assertTrue(end.battlefield.isEmpty());
        // Only the last four of the five log lines are kept.
        assertEquals(List.of("line 1", "line 2", "line 3", "line 4"), end.log);
        assertEquals(0, end.winner);
        // Folding zero events leaves an empty board.
        assertTrue(ReplayModel.at(events, 0).battlefield.isEmpty());
    }

    @Test
    void tokensTakeTheirArtFromTheFirstPrinting() {
        // The token has an empty set and number, so its art comes from the first entry of its
        // printings list. The event marks it as a token and carries no "tapped" field for this
        // move.
        var token = new DuelEngine.CardRef(3, "Spirit", "", "", true, "", "", java.util.Set.of(), "w_1_1_spirit", List.of("tabc/4"));
        var e = ReplayLog.moved(token, 1, DuelEngine.Zone.STACK, DuelEngine.Zone.BATTLEFIELD, false, false, true);
        assertEquals("tabc/4", e.get("art").getAsString());
        assertTrue(e.get("token").getAsBoolean());
        assertFalse(e.has("tapped"));
    }
}
