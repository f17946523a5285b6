/*
 * Ranks a book's entries against a free-text query. The query and entry fields pass through the
 * same norm. Every query word must score against the title, aliases or category, or else appear in
 * the entry's rendered body text. Per-word scores are summed with a whole-title bonus, and the
 * hits are sorted and trimmed.
 */
package com.renbefen.mc.core.guide;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Search over a {@link GuideBook}: every word of the query must match an
 * entry, scored by how precisely it lands — title prefix beats alias beats
 * title substring beats category beats body text, and a whole-title match
 * outranks them all.
 */
public final class GuideSearch {

    private GuideSearch() {}

    /** A ranked hit — the entry and its score (higher is better). */
    public record Hit(GuideBook.Entry entry, int score) {}

    /**
     * Hits for {@code query}, best first, at most {@code max}. An empty query
     * (or one that normalizes to nothing) has no hits.
     */
    public static List<GuideBook.Entry> search(GuideBook book, String query, int max) {
        List<String> words = words(query);
        // A blank or punctuation-only query returns before any entry is scanned.
        if (words.isEmpty()) return List.of();
        String whole = String.join(" ", words);

        List<Hit> hits = new ArrayList<>();
        for (GuideBook.Entry e : book.entries()) {
            String title = norm(e.title());
            int score = 0;
            // The bonus also applies without a leading "the": query "ring" on "The Ring" gets
            // 2000, plus 300 for the word start, for 2300 in total.
            if (title.equals(whole) || norm(GuideBook.sortKey(e.title())).equals(whole)) score += 2000;

            // every word must match something — titles and aliases first,
            // body text as the fallback that must at least cover all words
            boolean all = true;
            String text = null;
            for (String w : words) {
                int s = wordScore(e, title, w);
                if (s == 0) {
                    // The body text is built at most once per entry, and only when a word misses
                    // the entry's own fields; it uses titled runs, so link titles are searchable.
                    if (text == null) text = text(book, e);
                    s = text.contains(w) ? 20 : 0;
                }
                // A single unmatched word drops the entry.
                if (s == 0) { all = false; break; }
                score += s;
            }
            if (all) hits.add(new Hit(e, score));
        }
        // Highest score comes first, and ties are ordered by sortKey of the title.
        hits.sort(Comparator.<Hit>comparingInt(h -> -h.score())
                .thenComparing(h -> GuideBook.sortKey(h.entry().title())));
        // A max of 0 gives no results; a negative max makes Stream.limit throw.
        return hits.stream().limit(max).map(Hit::entry).toList();
    }

    /** Best score for one query word against an entry's own fields, 0 for no match. */
    private static int wordScore(GuideBook.Entry e, String title, String w) {
        // The checks run from strongest to weakest, so each word gets only its best score. For
        // "ri" in "the ring", the title prefix fails but the word "ring" earns 300.
        if (title.startsWith(w)) return 500;
        for (String part : title.split(" ")) if (part.startsWith(w)) return 300;
        for (String a : e.aliases()) {
            String alias = norm(a);
            if (alias.equals(w)) return 250;
            if (alias.startsWith(w)) return 200;
        }
        if (title.contains(w)) return 150;
        if (norm(e.category()).startsWith(w)) return 60;
        return 0;
    }

    private static String text(GuideBook book, GuideBook.Entry e) {
        StringBuilder b = new StringBuilder();
        for (String l : e.lines()) b.append(book.plain(l)).append(' ');
        return norm(b.toString());
    }

    /** Lowercased word split — the same normalization the entries get. */
    static List<String> words(String query) {
        List<String> out = new ArrayList<>();
        for (String w : norm(query).split(" ")) if (!w.isBlank()) out.add(w);
        return out;
    }

    /**
     * Apostrophes vanish, so "don't" matches "dont". Every other run of non-letters and non-digits
     * becomes one space, so "Fire-Ball!" becomes "fire ball".
     */
    static String norm(String s) {
        return s.toLowerCase(Locale.ROOT)
                .replace("'", "").replace("\u2019", "")
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
