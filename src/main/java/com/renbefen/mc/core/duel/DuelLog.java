/*
 * Keeps a log line as spans so seats and cards can be picked out, while text() still rebuilds the
 * flat line by concatenation. parse turns a recorded flat line into spans: it cuts the text at
 * each " (id)", makes the card name in front of it a card span, and hands the remaining runs to
 * seats, which cuts out seat names. A final pass joins neighbouring plain spans. actorOf and
 * stackKind read the acting seat and the stack entry's kind off the same flat text.
 */
package com.renbefen.mc.core.duel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One line of the action log, kept with its structure instead of folded to text alone.
 *
 * Each line is spans, each span either plain text or text that names a seat or a card, and
 * [text] recovers the flat line. A span names a card by its id.
 */
public record DuelLog(Kind kind, int actor, List<Span> spans) {
    public enum Kind {
        /** A new turn, and whose it is. */
        TURN,
        MULLIGAN,
        LAND,
        /** A spell cast. */
        CAST,
        ACTIVATED,
        TRIGGERED,
        COMBAT,
        DAMAGE,
        LIFE,
        /** The game ending, and who won. */
        OUTCOME,
        /** An unstructured line. */
        NOTE
    }

    /**
     * One piece of a line: its text, and optionally a seat it names or a card, by id. [seat] -1
     * and [cardId] -1 mean plain text.
     */
    public record Span(String text, int seat, int cardId) {
        public static Span plain(String text) { return new Span(text, -1, -1); }
    }

    /**
     * Spans are copied unmodifiable, so a DuelLog does not change once built.
     */
    public DuelLog { spans = List.copyOf(spans); }

    /** The line as it reads on its own. */
    public String text() {
        StringBuilder b = new StringBuilder();
        for (Span s : spans) b.append(s.text);
        return b.toString();
    }

    /** An unstructured line: one plain span, no meaning claimed for it. */
    public static DuelLog note(String text) {
        return new DuelLog(Kind.NOTE, -1, List.of(Span.plain(text)));
    }

    /** A card id as written after a card's name in the text: " (id)". */
    private static final Pattern CARD_ID = Pattern.compile(" \\((\\d+)\\)");

    /**
     * Parse a recorded line: seat names become seat spans, and the card name written before each
     * " (id)" becomes a card span. The " (id)" itself is dropped; where the text before it does
     * not end with the card's name, it stays plain text.
     */
    public static DuelLog parse(Kind kind, int actor, String text, List<String> seatNames, IntFunction<String> nameOf) {
        List<Span> cards = new ArrayList<>();
        Matcher m = CARD_ID.matcher(text);
        int at = 0;
        while (m.find()) {
            int id = Integer.parseInt(m.group(1));
            String name = nameOf.apply(id);
            // before runs from the end of the previous match, so each card name is looked for only
            // in the text since the last id.
            String before = text.substring(at, m.start());
            // Only a name written right before its id becomes a card span.
            if (name != null && !name.isEmpty() && before.endsWith(name)) {
                // The text ahead of the name still goes through seats, so a seat named there
                // becomes its own span.
                cards.addAll(seats(before.substring(0, before.length() - name.length()), seatNames));
                cards.add(new Span(name, -1, id));
            } else cards.addAll(seats(before, seatNames));
            // Moving past m.end() drops the " (id)" in both branches: "Alice casts Llanowar Elves
            // (42)." with 42 named Llanowar Elves gives seat Alice, plain " casts ", a card span
            // for 42 and plain ".", reading "Alice casts Llanowar Elves.".
            at = m.end();
        }
        cards.addAll(seats(text.substring(at), seatNames));

        // Merge adjacent plain spans and drop empty ones.
        List<Span> out = new ArrayList<>();
        for (Span s : cards) {
            if (s.text.isEmpty()) continue;
            Span last = out.isEmpty() ? null : out.getLast();
            // Only two plain spans merge; seat and card spans stay separate even when they sit
            // side by side.
            if (last != null && last.seat < 0 && last.cardId < 0 && s.seat < 0 && s.cardId < 0) {
                out.set(out.size() - 1, Span.plain(last.text + s.text));
            } else out.add(s);
        }
        return new DuelLog(kind, actor, out);
    }

    /** A text run split at seat names; where two names match at the same place, the longer one
     * wins. */
    private static List<Span> seats(String text, List<String> seatNames) {
        List<Span> out = new ArrayList<>();
        if (text.isEmpty()) return out;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < seatNames.size(); i++) {
            if (seatNames.get(i) != null && !seatNames.get(i).isBlank()) order.add(i);
        }
        // Longest names come first, and a later name replaces the pick only at a strictly earlier
        // position, so with seats "Al" and "Alice" both found at the same place, "Alice" wins.
        order.sort(Comparator.<Integer>comparingInt(i -> seatNames.get(i).length()).reversed());
        for (int at = 0; at < text.length(); ) {
            int best = -1, bestSeat = -1;
            for (int i : order) {
                int f = text.indexOf(seatNames.get(i), at);
                if (f >= 0 && (best < 0 || f < best)) { best = f; bestSeat = i; }
            }
            // With no seat name left in the rest, it closes the list as one plain span.
            if (best < 0) { out.add(Span.plain(text.substring(at))); break; }
            if (best > at) out.add(Span.plain(text.substring(at, best)));
            out.add(new Span(seatNames.get(bestSeat), bestSeat, -1));
            at = best + seatNames.get(bestSeat).length();
        }
        return out;
    }

    /**
     * Whose line this is -- the seat whose name it opens with (after a "Life: " prefix, or after
     * the "(" of a "Turn " line), or -1 for a line that belongs to none.
     */
    public static int actorOf(String text, List<String> seatNames) {
        String t = text;
        if (t.startsWith("Life: ")) t = t.substring(6);   // the seat follows the prefix
        else if (t.startsWith("Turn ") && t.indexOf('(') > 0) t = t.substring(t.indexOf('(') + 1);
        int best = -1;   // longest name wins on a prefix, as in [seats]
        for (int i = 0; i < seatNames.size(); i++) {
            String n = seatNames.get(i);
            if (n != null && !n.isBlank() && t.startsWith(n) && (best < 0 || n.length() > seatNames.get(best).length())) best = i;
        }
        return best;
    }

    /**
     * What a stack entry was, read off the word after the actor's name: a triggered or activated
     * ability, and a cast for anything else.
     */
    public static Kind stackKind(String text, int actor, List<String> seatNames) {
        String rest = actor >= 0 && actor < seatNames.size() && text.startsWith(seatNames.get(actor))
                ? text.substring(seatNames.get(actor).length()) : text;
        // The check runs on the lowered text, so "Triggered" counts too; if actor is out of range
        // or the line does not open with that seat's name, the whole line is examined.
        String word = rest.strip().toLowerCase(Locale.ROOT);
        if (word.startsWith("triggered")) return Kind.TRIGGERED;
        if (word.startsWith("activated")) return Kind.ACTIVATED;
        return Kind.CAST;
    }
}
