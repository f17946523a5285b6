/*
 * Checks how MatchRecord.books lays out a duel as book volumes. Each volume opens with a cover
 * page listing the format, date, seats and result. Log pages follow, with a blank line before each
 * later "Turn" line and long lines wrapped into rows whose continuations start with a space. Long
 * logs are split into numbered volumes.
 */
package com.renbefen.mc.core.duel;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MatchRecordTest {

    @Test
    void aDuelLogBecomesBookPagesBehindACover() {
        // A four-line log fits in one volume, and the title joins the two seat names with " v ".
        var books = MatchRecord.books(List.of("Alice", "Bob"), "Modern", "1 Jan", "Alice won",
                List.of("Turn 1: Alice", "Alice plays Forest", "Turn 2: Bob", "Bob casts an extraordinarily long spell"));
        assertEquals(1, books.size());
        MatchRecord b = books.getFirst();
        assertEquals("Alice v Bob", b.title());
        assertEquals("Match record\n\nModern\n1 Jan\n\nAlice\nBob\n\nAlice won", b.pages().getFirst());
        // The overlong casting line wraps into three rows, and the blank line comes before "Turn
        // 2" but not before "Turn 1".
        assertEquals("Turn 1: Alice\nAlice plays Forest\n\nTurn 2: Bob\nBob casts an\n extraordinarily\n long spell", b.pages().get(1));
    }

    @Test
    void longLogsSpillIntoVolumesAndLongNamesAreCut() {
        List<String> lines = new ArrayList<>();
        // This adds 14 × 120 = 1680 short log lines, enough for a second volume.
        for (int i = 0; i < 14 * 120; i++) lines.add("x" + i);
        var books = MatchRecord.books(List.of("A", "B", "C"), "Commander Two-Headed Giant", "d", "r", lines);
        assertEquals(2, books.size());
        // The format name has 26 characters and is cut to its first 25, then " 1/2" is added.
        assertEquals("Commander Two-Headed Gian 1/2", books.getFirst().title());
        assertEquals(MatchRecord.VOLUME_PAGES, books.getFirst().pages().size());
        assertTrue(books.get(1).pages().getFirst().startsWith("Match record, volume 2 of 2"));
        // The expected count reads as one cover plus the 120 log pages, less the 99 that went into
        // volume one, which gives 22 pages.
        assertEquals(1 + 120 - 99, books.get(1).pages().size());
        // Twenty-three characters wrap into an 18-character row and then a row of a space plus the
        // remaining 5.
        assertEquals(List.of("aaaaaaaaaaaaaaaaaa", " aaaaa"), MatchRecord.rows("a".repeat(23)));
    }
}
