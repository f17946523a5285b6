/*
 * Lays out a finished duel's log as paged text for one or more books. books calls pages, which
 * calls rows on every log line to wrap it; it then cuts the pages into volumes with a freshly
 * built cover first, titling each volume with the name from name plus a "v/n" suffix when there
 * are several. Everything is static and returns new lists; a record holds only a title and its
 * pages.
 */
package com.renbefen.mc.core.duel;

import java.util.ArrayList;
import java.util.List;

/**
 * A finished duel written out as a match book: a cover page, then the log broken into rows of
 * at most [LINE_CHARS] characters before indenting, pages of at most [PAGE_LINES] rows, and
 * volumes of at most [VOLUME_PAGES] pages, each volume opening with its cover.
 */
public record MatchRecord(String title, List<String> pages) {
    public static final int LINE_CHARS = 18;
    public static final int PAGE_LINES = 14;
    public static final int VOLUME_PAGES = 100;

    // Length limits for a record's title and name.
    static final int TITLE_MAX = 32;
    static final int NAME_MAX = 25;

    public MatchRecord {
        pages = List.copyOf(pages);
    }

    /** The match as it is named on its cover, cut to [NAME_MAX] characters. */
    static String name(List<String> seats, String format) {
        String name = seats.size() == 2
                ? String.join(" v ", seats)
                : format + ", " + seats.size() + " players";
        if (name.length() <= NAME_MAX) return name;
        // Two seats give "Alice v Bob"; any other count gives the format and player count, such as
        // "Commander, 4 players", cut at 25 characters with trailing spaces removed.
        return name.substring(0, NAME_MAX).stripTrailing();
    }

    /**
     * The match, written out as one or more numbered volumes.
     *
     * [seats], [format], [date] and [result] go on every volume's cover.
     */
    public static List<MatchRecord> books(List<String> seats, String format, String date,
                                          String result, List<String> lines) {
        List<String> body = pages(lines);
        int perVolume = VOLUME_PAGES - 1;   // page 1 of every volume is its cover
        // Ceiling division with at least one volume: 250 body pages give (250+98)/99 = 3 volumes
        // of 99, 99 and 52 pages, and an empty log still yields one volume holding only its cover.
        int volumes = Math.max(1, (body.size() + perVolume - 1) / perVolume);
        String name = name(seats, format);
        List<MatchRecord> out = new ArrayList<>();
        for (int v = 0; v < volumes; v++) {
            List<String> pages = new ArrayList<>();
            pages.add(cover(seats, format, date, result, v + 1, volumes));
            // Both ends are clamped to the body's size, so the last volume takes whatever is left.
            pages.addAll(body.subList(Math.min(body.size(), v * perVolume), Math.min(body.size(), (v + 1) * perVolume)));
            // The suffix goes after the already-cut name, as "Alice v Bob 2/3".
            out.add(new MatchRecord(volumes == 1 ? name : name + " " + (v + 1) + "/" + volumes, pages));
        }
        return out;
    }

    private static String cover(List<String> seats, String format, String date, String result,
                                int volume, int volumes) {
        StringBuilder b = new StringBuilder("Match record");
        if (volumes > 1) b.append(", volume ").append(volume).append(" of ").append(volumes);
        b.append("\n\n").append(format).append('\n').append(date).append("\n\n");
        for (String s : seats) b.append(s).append('\n');
        return b.append('\n').append(result).toString();
    }

    /**
     * The log flowed onto pages of at most [PAGE_LINES] rows.
     *
     * A turn is set off from what came before by a blank row. An entry that will not fit the rest
     * of the page starts a fresh one, and then its blank row is dropped.
     */
    static List<String> pages(List<String> lines) {
        List<String> pages = new ArrayList<>();
        List<String> page = new ArrayList<>();
        for (String line : lines) {
            List<String> rows = rows(line);
            // The blank row is added only when the page already has rows, and addFirst works
            // because rows returns a mutable list.
            if (line.startsWith("Turn ") && !page.isEmpty()) rows.addFirst("");
            // An entry that does not fit the rest of this page begins on a fresh one.
            if (page.size() + rows.size() > PAGE_LINES && !page.isEmpty()) {
                pages.add(String.join("\n", page));
                page = new ArrayList<>();
                // A blank row would open the fresh page, so it is dropped.
                if (rows.getFirst().isEmpty()) rows.removeFirst();
            }
            for (String row : rows) {
                // An entry taller than a whole page, met on an empty page, skips the check above
                // and spills row by row here.
                if (page.size() == PAGE_LINES) { pages.add(String.join("\n", page)); page = new ArrayList<>(); }
                page.add(row);
            }
        }
        if (!page.isEmpty()) pages.add(String.join("\n", page));
        return pages;
    }

    /**
     * One entry, broken by word into rows of at most [LINE_CHARS] characters; a word longer than
     * that is split across rows. Every row after the first is indented by one space.
     */
    static List<String> rows(String line) {
        List<String> rows = new ArrayList<>();
        StringBuilder row = new StringBuilder();
        // A blank line splits to a single empty word, which the inner loop skips, so it yields no
        // rows and adds nothing to a page.
        for (String word : line.strip().split("\\s+")) {
            for (String rest = word; !rest.isEmpty();) {
                // Room left in the row, less the space that separates words.
                int room = LINE_CHARS - row.length() - (row.isEmpty() ? 0 : 1);
                if (rest.length() <= room) {
                    if (!row.isEmpty()) row.append(' ');
                    row.append(rest);
                    rest = "";
                } else if (row.isEmpty() || rest.length() > LINE_CHARS) {
                    // Too long for any row: close the row at hand, fill a row with the word's
                    // head, and carry the rest.
                    if (!row.isEmpty()) { rows.add(row.toString()); row = new StringBuilder(); }
                    rows.add(rest.substring(0, LINE_CHARS));
                    rest = rest.substring(LINE_CHARS);
                } else {
                    // It fits a row, just not this one: the row closes and the word goes on the
                    // next.
                    rows.add(row.toString());
                    row = new StringBuilder();
                }
            }
        }
        if (!row.isEmpty()) rows.add(row.toString());
        // The indent is added after wrapping, so an indented row can reach 19 characters; "Alice
        // casts Llanowar Elves." becomes "Alice casts" and " Llanowar Elves.".
        for (int i = 1; i < rows.size(); i++) rows.set(i, " " + rows.get(i));
        return rows;
    }
}
