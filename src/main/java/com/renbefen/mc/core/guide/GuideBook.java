/*
 * Holds a guide's chapters, index categories and entries as unmodifiable lists parsed from JSON by
 * parse, and gives the book viewer and the search the lookups and line notation they share. The
 * line predicates classify a line by its two-character prefix, body strips that prefix, and runs
 * splits what remains into plain, command and linked runs; titledRuns and plain resolve link
 * labels through titleOf. with returns a new book that merges made entries into the hand-written
 * index by id. Glob subjects are compiled to regexes once and kept in a static cache shared by
 * every book and thread.
 */
package com.renbefen.mc.core.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The Guide-Book as <em>data</em> — chapters of heading/text lines plus a
 * searchable index of entries — so the book viewer and the search work on
 * the same content.
 *
 * <p>A line carries prefixes: {@code #} heading · {@code -} bullet · {@code =}
 * fact · {@code >} quote · {@code !} picture · anything else plain prose.
 * Inline, {@code `code`} marks a command run, {@code [[entry]]} links to a
 * page or entry by id, and {@code [[id|display]]} links with its own label.
 *
 * <p>Entries are written by hand in the book or made elsewhere; the two merge
 * in {@link #with(List)}.
 */
public record GuideBook(String title, String subtitle,
        List<Chapter> chapters, List<Category> categories, List<Entry> entries) {

    /**
     * List.copyOf makes every list unmodifiable and detached from the caller's list, so later
     * changes to the source lists cannot alter the book.
     */
    public GuideBook {
        chapters = List.copyOf(chapters);
        categories = List.copyOf(categories);
        entries = List.copyOf(entries);
    }

    /** A guide without an index — chapters only. */
    public GuideBook(String title, String subtitle, List<Chapter> chapters) {
        // With empty categories and entries, entry, entryFor and inCategory find nothing, and
        // titleOf resolves only chapter: links.
        this(title, subtitle, chapters, List.of(), List.of());
    }

    /** @param icon a registry id, defaulting to {@code minecraft:book}. */
    public record Chapter(String id, String title, String icon, List<String> lines) {
        public Chapter { lines = List.copyOf(lines); }
    }

    /** A top-level heading of the index. */
    public record Category(String id, String title, String icon) {}

    /**
     * One thing in the index. The {@code id} is the page name — links anywhere
     * point at it. The {@code subjects} are what the page is about, by
     * registry id, either exact or as a glob with {@code *}.
     */
    public record Entry(String id, String category, String title, String icon,
            List<String> subjects, List<String> aliases, List<String> lines, List<String> see) {
        public Entry {
            subjects = List.copyOf(subjects);
            aliases = List.copyOf(aliases);
            lines = List.copyOf(lines);
            see = List.copyOf(see);
        }

        /** Does this entry explain {@code registryId} — exactly, or by glob. */
        public boolean covers(String registryId) {
            for (String s : subjects) {
                if (s.equals(registryId)) return true;
                // Only subjects containing * go through the regex: minecraft:*_log matches
                // minecraft:oak_log, while a plain subject must equal the id exactly.
                if (s.contains("*") && GuideBook.glob(s).matcher(registryId).matches()) return true;
            }
            // An entry with no subjects covers nothing.
            return false;
        }
    }

    // ---- parsing ---------------------------------------------------------

    /** Parse the guide document, with an optional index. */
    public static GuideBook parse(JsonObject o) {
        List<Chapter> ch = new ArrayList<>();
        // The chapters array and each chapter's id and title are required; Gson returns null for
        // an absent member, so a missing one fails here with an exception.
        for (JsonElement el : o.getAsJsonArray("chapters")) {
            JsonObject c = el.getAsJsonObject();
            // Chapter lines come from the text array; a chapter without text gets an empty list
            // because strings accepts null.
            ch.add(new Chapter(c.get("id").getAsString(), c.get("title").getAsString(),
                    c.has("icon") ? c.get("icon").getAsString() : "minecraft:book",
                    strings(c.getAsJsonArray("text"))));
        }
        List<Category> cats = new ArrayList<>();
        // Categories and entries are optional sections, and an absent one leaves an empty list.
        if (o.has("categories")) {
            for (JsonElement el : o.getAsJsonArray("categories")) {
                JsonObject x = el.getAsJsonObject();
                cats.add(new Category(x.get("id").getAsString(), x.get("title").getAsString(),
                        x.has("icon") ? x.get("icon").getAsString() : "minecraft:book"));
            }
        }
        List<Entry> en = new ArrayList<>();
        if (o.has("entries")) {
            for (JsonElement el : o.getAsJsonArray("entries")) en.add(entry(el.getAsJsonObject()));
        }
        // The title is required; a missing subtitle becomes the empty string.
        return new GuideBook(o.get("title").getAsString(),
                o.has("subtitle") ? o.get("subtitle").getAsString() : "", ch, cats, en);
    }

    /**
     * Only id is required. The title falls back to the id, and category and icon fall back to
     * empty strings, which with treats as unset when merging. Any absent list becomes empty.
     */
    public static Entry entry(JsonObject e) {
        String id = e.get("id").getAsString();
        return new Entry(id,
                e.has("category") ? e.get("category").getAsString() : "",
                e.has("title") ? e.get("title").getAsString() : id,
                e.has("icon") ? e.get("icon").getAsString() : "",
                strings(e.getAsJsonArray("subjects")),
                strings(e.getAsJsonArray("aliases")),
                strings(e.getAsJsonArray("text")),
                strings(e.getAsJsonArray("see")));
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        // A null array yields an empty list instead of an exception.
        if (a != null) a.forEach(l -> out.add(l.getAsString()));
        return out;
    }

    /**
     * Merge made entries into this guide's index. Where an id is already
     * written in the book, the made entry's lines come first and the
     * hand-written lines follow after a blank line; subjects, aliases and
     * see-also are united.
     */
    public GuideBook with(List<Entry> made) {
        // LinkedHashMap keeps hand-written entries in book order and appends new made entries in
        // the order given; replacing an existing key keeps that entry's position.
        Map<String, Entry> byId = new LinkedHashMap<>();
        // If hand-written ids repeat, only the last one survives here.
        for (Entry e : entries) byId.put(e.id(), e);
        for (Entry m : made) {
            Entry hand = byId.get(m.id());
            if (hand == null) {
                // A made entry without a hand-written counterpart goes in unchanged. If made holds
                // the same id twice, the second is merged with the first as though the first were
                // hand-written.
                byId.put(m.id(), m);
                continue;
            }
            List<String> lines = new ArrayList<>(m.lines());
            if (!hand.lines().isEmpty()) {
                // The blank separator appears only when both sides have lines: made [A] with hand
                // [B] gives [A, "", B], and made [] with hand [B] gives just [B].
                if (!lines.isEmpty()) lines.add("");
                lines.addAll(hand.lines());
            }
            // Precedence: the made title always wins, the made category wins unless empty, and the
            // hand icon wins unless empty. The united lists put made items first.
            byId.put(m.id(), new Entry(m.id(),
                    m.category().isEmpty() ? hand.category() : m.category(),
                    m.title(),
                    hand.icon().isEmpty() ? m.icon() : hand.icon(),
                    union(m.subjects(), hand.subjects()),
                    union(m.aliases(), hand.aliases()),
                    lines,
                    union(m.see(), hand.see())));
        }
        // The receiver is not changed; the merged index goes into a new book.
        return new GuideBook(title, subtitle, chapters, categories, List.copyOf(byId.values()));
    }

    private static List<String> union(List<String> a, List<String> b) {
        // LinkedHashSet keeps first-seen order and drops repeats, so union([a,b],[b,c]) is
        // [a,b,c].
        LinkedHashSet<String> out = new LinkedHashSet<>(a);
        out.addAll(b);
        return List.copyOf(out);
    }

    // ---- resolution ------------------------------------------------------

    /** Entry by id — linkable. */
    public Optional<Entry> entry(String id) {
        // Linear scan; if ids repeat, the first match wins.
        return entries.stream().filter(e -> e.id().equals(id)).findFirst();
    }

    /** The first entry explaining one registry id. */
    public Optional<Entry> entryFor(String registryId) {
        // Entry order breaks ties, so after with, hand-written entries are tried before newly made
        // ones.
        return entries.stream().filter(e -> e.covers(registryId)).findFirst();
    }

    /** A category's entries, alphabetical — the way a table of contents is. */
    public List<Entry> inCategory(String category) {
        // The category match is exact and case-sensitive, and an entry with an empty category is
        // returned only for "".
        return entries.stream().filter(e -> e.category().equals(category))
                .sorted(Comparator.comparing(e -> sortKey(e.title()))).toList();
    }

    /** Alphabetical key: a leading "the" does not count (The Ring sorts by Ring). */
    public static String sortKey(String title) {
        String t = title.toLowerCase(Locale.ROOT);
        // "The Ring" gives "ring"; only "the" followed by a space is dropped, so "Theory" stays
        // "theory".
        return t.startsWith("the ") ? t.substring(4) : t;
    }

    /** Display title for any link target — chapter, category, or entry. */
    public Optional<String> titleOf(String link) {
        // Prefixed links name chapters or categories; anything else is treated as an entry id. An
        // unknown target gives an empty Optional.
        if (link.startsWith(CHAPTER)) {
            String id = link.substring(CHAPTER.length());
            return chapters.stream().filter(c -> c.id().equals(id)).map(Chapter::title).findFirst();
        }
        if (link.startsWith(CATEGORY)) {
            String id = link.substring(CATEGORY.length());
            return categories.stream().filter(c -> c.id().equals(id)).map(Category::title).findFirst();
        }
        return entry(link).map(Entry::title);
    }

    public static final String CHAPTER = "chapter:";
    public static final String CATEGORY = "category:";

    /** Every link target in the book, see-also included. */
    public List<String> links() {
        List<String> out = new ArrayList<>();
        // Targets are gathered in document order and may repeat: chapter links first, then each
        // entry's text links followed by its see-also ids.
        for (Chapter c : chapters) for (String l : c.lines()) for (Run r : runs(l)) if (r.linked()) out.add(r.link());
        for (Entry e : entries) {
            for (String l : e.lines()) for (Run r : runs(l)) if (r.linked()) out.add(r.link());
            out.addAll(e.see());
        }
        return out;
    }

    // ---- notation predicates --------------------------------------------

    public static boolean heading(String line) { return line.startsWith("# "); }

    public static boolean bullet(String line) { return line.startsWith("- "); }

    public static boolean quote(String line) { return line.startsWith("> "); }

    /** A fact line: {@code = Label: body}. */
    public static boolean fact(String line) { return line.startsWith("= ") && line.indexOf(':') > 2; }

    /** An inline picture: {@code ! item_id} or {@code ! item_id | caption}. */
    public static boolean picture(String line) { return line.startsWith("! "); }

    /** The key of a {@link #picture(String)} line — the text before any caption. */
    public static String pictureKey(String line) {
        String rest = line.substring(2);
        int bar = rest.indexOf('|');
        // "! minecraft:apple | An apple" gives "minecraft:apple"; without a bar, the whole rest is
        // returned, trimmed.
        return (bar < 0 ? rest : rest.substring(0, bar)).trim();
    }

    /** The caption of a {@link #picture(String)} line — empty when it has none. */
    public static String pictureCaption(String line) {
        int bar = line.indexOf('|');
        // The bar is searched in the whole line, so "! x | Cap" gives "Cap".
        return bar < 0 ? "" : line.substring(bar + 1).trim();
    }

    public static String factLabel(String line) {
        // The line must pass fact, whose colon check guarantees a colon after the prefix; "= Cost:
        // 3" gives "Cost".
        return line.substring(2, line.indexOf(':')).trim();
    }

    /** The line with its prefix off — a fact drops its label. */
    public static String body(String line) {
        // Facts are tested first: "= Cost: 3 mana" gives "3 mana". Headings, bullets and quotes
        // drop only their two-character prefix, and picture and prose lines come back whole.
        if (fact(line)) return line.substring(line.indexOf(':') + 1).trim();
        if (heading(line) || bullet(line) || quote(line)) return line.substring(2);
        return line;
    }

    // ---- inline runs -----------------------------------------------------

    /** A contiguous run of rendered text. */
    public record Run(String text, boolean command, String link) {
        /**
         * An empty link marks a run as unlinked.
         */
        public Run(String text, boolean command) { this(text, command, ""); }

        /**
         * This is how links and renderers tell linked runs from plain text.
         */
        public boolean linked() { return !link.isEmpty(); }
    }

    /** Split a line's body into runs: {@code `code`} and {@code [[entry]]} / {@code [[entry|label]]}. */
    public static List<Run> runs(String line) {
        // With the identity resolver, a bare [[id]] shows its raw id.
        return runs(line, id -> id);
    }

    /** {@link #runs(String)} with link labels resolved by the book — ids are for clicking, titles for reading. */
    public List<Run> titledRuns(String line) {
        // An id the book cannot resolve falls back to the raw id.
        return runs(line, id -> titleOf(id).orElse(id));
    }

    /**
     * Scans the body one character at a time. A backtick toggles command mode and is not emitted.
     * Inside a command, [[ is ordinary text. A [[ with a later ]] becomes one linked run; without
     * a closing ]], the brackets stay plain.
     */
    public static List<Run> runs(String line, Function<String, String> titleOf) {
        String s = body(line);
        List<Run> out = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        boolean command = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '`') {
                flush(out, plain, command);
                command = !command;
            } else if (!command && s.startsWith("[[", i) && s.indexOf("]]", i + 2) > 0) {
                flush(out, plain, false);
                // For "see [[ring|the Ring]] now", end is the first ]] after the opener, inside is
                // "ring|the Ring", and setting i to end + 1 lets the loop increment step past both
                // brackets.
                int end = s.indexOf("]]", i + 2);
                String inside = s.substring(i + 2, end);
                int bar = inside.indexOf('|');
                // The id is trimmed, but an explicit label is kept exactly as written.
                String id = (bar < 0 ? inside : inside.substring(0, bar)).trim();
                String text = bar < 0 ? titleOf.apply(id) : inside.substring(bar + 1);
                // An empty label, as in [[x|]], drops the link completely.
                if (!text.isEmpty()) out.add(new Run(text, false, id));
                i = end + 1;
            } else {
                plain.append(ch);
            }
        }
        // Trailing text is flushed in the current mode, so an unclosed backtick turns the rest of
        // the line into a command run.
        flush(out, plain, command);
        return out;
    }

    private static void flush(List<Run> out, StringBuilder plain, boolean command) {
        // An empty buffer adds nothing, so adjacent markers never produce empty runs.
        if (!plain.isEmpty()) out.add(new Run(plain.toString(), command));
        plain.setLength(0);
    }

    /** The title-resolved text of the line — what a reader sees, unlinked. */
    public String plain(String line) {
        // Markup disappears and a link shows its resolved title; "[[ring]]" becomes the ring
        // entry's title.
        StringBuilder b = new StringBuilder();
        for (Run r : titledRuns(line)) b.append(r.text());
        return b.toString();
    }

    /**
     * Shared by all books and threads. ConcurrentHashMap lets covers run concurrently, and entries
     * are never removed.
     */
    private static final Map<String, Pattern> GLOBS = new ConcurrentHashMap<>();

    /** A subject glob compiled once and cached. */
    private static Pattern glob(String s) {
        // Pattern.quote wraps the text in \Q...\E, and each * closes the quote, inserts .* and
        // reopens it, so "a*b" becomes \Qa\E.*\Qb\E and every other character matches literally.
        return GLOBS.computeIfAbsent(s, g -> Pattern.compile(
                Pattern.quote(g).replace("*", "\\E.*\\Q")));
    }
}
