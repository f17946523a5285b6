/*
 * Covers three pieces of duel plumbing. Prompt.accepts checks an Answer against the prompt's
 * options, its pick bounds and its buttons, and defaultAnswer builds a fallback answer.
 * CardNumbers adds copy numbers to option labels that share a card name. DuelLog turns raw log
 * text into spans that point at seats or cards, using the seat names and an id-to-name lookup.
 */
package com.renbefen.mc.core.duel;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DuelRulesTest {

    /**
     * ofNullable turns a null card into an empty Optional, and the option's last field is always
     * the empty string here.
     */
    static Prompt.Option opt(int id, String label, DuelEngine.CardRef card) {
        return new Prompt.Option(id, label, Optional.ofNullable(card), "");
    }

    @Test
    void promptsAcceptOnlyLegalAnswersAndDefaultSafely() {
        // The option ids are 5, 7 and 9, the prompt wants exactly two picks, and CANCEL is the
        // only button it offers.
        Prompt choose = new Prompt(Prompt.Kind.CHOOSE, "Pick", List.of(opt(5, "a", null), opt(7, "b", null), opt(9, "c", null)),
                2, 2, Set.of(Prompt.Button.CANCEL));
        assertTrue(choose.accepts(Prompt.Answer.pick(List.of(5, 9))));
        assertTrue(choose.accepts(Prompt.Answer.of(Prompt.Button.CANCEL)));
        // These are rejected in turn: one pick is below the minimum of two, a repeated id counts
        // as a bad pick, 6 is not an option id, PASS is not offered, and a null answer is refused.
        assertFalse(choose.accepts(Prompt.Answer.pick(5)));
        assertFalse(choose.accepts(Prompt.Answer.pick(List.of(5, 5))));
        assertFalse(choose.accepts(Prompt.Answer.pick(List.of(5, 6))));
        assertFalse(choose.accepts(Prompt.Answer.of(Prompt.Button.PASS)));
        assertFalse(choose.accepts(null));
        // The default takes the first option ids in order up to the minimum count, so 5 and 7.
        assertEquals(Prompt.Answer.pick(List.of(5, 7)), Prompt.defaultAnswer(choose));

        Prompt priority = new Prompt(Prompt.Kind.PRIORITY, "Go", List.of(), 0, 0, Set.of(Prompt.Button.PASS, Prompt.Button.END_TURN));
        // With no options the default is PASS, and preferring END_TURN switches the default to
        // that button.
        assertEquals(Prompt.Answer.of(Prompt.Button.PASS), Prompt.defaultAnswer(priority));
        assertEquals(Prompt.Answer.of(Prompt.Button.END_TURN), Prompt.defaultAnswer(priority.preferring(Prompt.Button.END_TURN)));

        Prompt text = new Prompt(Prompt.Kind.TEXT, "Name", List.of(), 0, 0, Set.of(Prompt.Button.CONFIRM));
        assertTrue(text.accepts(Prompt.Answer.typed("Bolt")));
        // A typed answer of 201 characters is refused, while "Bolt" is accepted.
        assertFalse(text.accepts(Prompt.Answer.typed("x".repeat(201))));
        // A CONFIRM answer carrying picks and text is refused by a prompt that offers only CANCEL.
        assertFalse(choose.accepts(new Prompt.Answer(Prompt.Button.CONFIRM, List.of(5, 7), "hi")));
    }

    @Test
    void copiesOfOneNameAreNumberedOnceShared() {
        CardNumbers n = new CardNumbers();
        var a = new DuelEngine.CardRef(1, "Bear", "s", "1", false);
        var b = new DuelEngine.CardRef(2, "Bear", "s", "1", false);
        // Before numbered has run, a card has no tag and gets the empty string.
        assertEquals("", n.tag(1, "Bear"));
        Prompt p = new Prompt(Prompt.Kind.TARGET, "t", List.of(opt(1, "Bear", a), opt(2, "Bear (tapped)", b)), 1, 1, Set.of());
        // The copy number goes right after the name and before any suffix, so "Bear (tapped)"
        // becomes "Bear #2 (tapped)".
        var labels = n.numbered(p).options().stream().map(Prompt.Option::label).toList();
        assertEquals(List.of("Bear #1", "Bear #2 (tapped)"), labels);
        // others gives the ids of the other numbered copies with the same name, leaving out the id
        // that was asked about.
        assertEquals(List.of(1), n.others(2, "Bear"));
    }

    @Test
    void logLinesSplitIntoSeatAndCardSpans() {
        // "Al" is a prefix of "Alice", so the seat assertions show that the full name "Alice" wins
        // and maps to seat 1, not seat 0.
        List<String> seats = List.of("Al", "Alice");
        // The "(42)" in the text becomes a card span with id 42, and text() leaves out both the id
        // and its parentheses.
        DuelLog l = DuelLog.parse(DuelLog.Kind.CAST, 1, "Alice casts Llanowar Elves (42).", seats,
                id -> id == 42 ? "Llanowar Elves" : null);
        assertEquals(List.of(new DuelLog.Span("Alice", 1, -1), DuelLog.Span.plain(" casts "),
                new DuelLog.Span("Llanowar Elves", -1, 42), DuelLog.Span.plain(".")), l.spans());
        assertEquals("Alice casts Llanowar Elves.", l.text());
        // actorOf returns the index of the seat named in the line, or -1 when no seat name
        // appears.
        assertEquals(1, DuelLog.actorOf("Life: Alice 18", seats));
        assertEquals(0, DuelLog.actorOf("Turn 3 (Al)", seats));
        assertEquals(-1, DuelLog.actorOf("Nobody", seats));
        // A stack line containing "Triggered:" is classed as TRIGGERED, and a casting line is
        // classed as CAST.
        assertEquals(DuelLog.Kind.TRIGGERED, DuelLog.stackKind("Alice Triggered: draw", 1, seats));
        assertEquals(DuelLog.Kind.CAST, DuelLog.stackKind("Alice casts X", 1, seats));
    }
}
