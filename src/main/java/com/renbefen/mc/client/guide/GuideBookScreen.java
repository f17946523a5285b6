/*
 * Loads the guide from JSON resources, merges in any almanac entries, and turns the book into
 * pre-wrapped Line records grouped into pages, which a two-page spread draws and hit-tests. layout
 * files each section through place and paginate into one flat page list, and records in starts the
 * first page of each destination key. Links, the contents button and search hits all resolve
 * through that map in follow. While the search box has text, a separate results list replaces the
 * book and has its own spread counter, so paging, the buttons and clicks act on whichever list
 * shown() returns. Static fields carry the almanac, the lore and the last spread across instances,
 * so reopening returns to the same place.
 */
package com.renbefen.mc.client.guide;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.client.replay.ClientReplay;
import com.renbefen.mc.core.guide.Almanac;
import com.renbefen.mc.core.guide.GuideBook;
import com.renbefen.mc.core.guide.GuideSearch;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The Planeswalker's Guide: the handbook laid out as two-page spreads on drawn parchment, with
 * page-turn arrows, Page Up/Down, a contents list and a search box. The text is read from
 * assets/renbefen/guide/&lt;language&gt;.json, falling back to en_us. Layout paginates on whole
 * lines. Pages run: the contents, the index of categories, the chapters, each category's list,
 * the categorized entries in category order, and the uncategorized entries last -- each section
 * opens on a fresh page.
 */
public final class GuideBookScreen extends Screen {

    /**
     * Book size in GUI pixels. With these values each page is (312 − 2·14 − 2·10) / 2 = 132 wide
     * and 200 − 14 − 24 = 162 tall, which is the height budget paginate fills.
     */
    private static final int BOOK_W = 312;
    private static final int BOOK_H = 200;
    private static final int MARGIN = 14;
    private static final int TOP = 14;
    private static final int BOTTOM = 24;
    private static final int SPINE = 10;
    /**
     * LINE is the height of a plain text line. ROW is the height of a link row that carries a
     * 16-pixel item icon.
     */
    private static final int LINE = 10;
    private static final int ROW = 18;

    // Drawn parchment: leather border, paper, ink.
    private static final int LEATHER = 0xFF5B3A1E;
    private static final int LEATHER_DARK = 0xFF3E2712;
    private static final int PAPER = 0xFFF3E7CC;
    private static final int PAPER_EDGE = 0xFFE2D2AE;
    private static final int INK = 0xFF3B2A1A;
    private static final int HEADING = 0xFF7A2E0E;
    private static final int COMMAND = 0xFF1F4E79;
    private static final int LINK = 0xFF2E5A1E;
    private static final int LINK_HOVER = 0xFF6B9A2E;
    private static final int FAINT = 0xFF8A7A60;
    private static final int LABEL = 0xFF7A5A2A;
    private static final int QUOTE = 0xFF6B5A44;

    /**
     * Prefix written into a span's insertion to mark it as a guide link. linkAt only follows
     * insertions that start with it, and strips it to get the destination key.
     */
    private static final String LINK_MARK = "renbefen:guide/";
    /** The search cap. */
    private static final int MAX_RESULTS = 60;
    /** The almanac merged into the book at load; empty until one has arrived. */
    private static List<GuideBook.Entry> almanac = List.of();

    /**
     * Proportions used to size a picture. At the 132-pixel page width its line is 132·457/626 + 2
     * = 98 pixels tall, because integer division truncates 96.36 to 96.
     */
    private static final int ART_W = 626;
    private static final int ART_H = 457;

    /** The guide's lore (guide/lore.json), read once on first use. */
    private static @Nullable JsonObject lore;
    /** Reopen on the spread last turned to. */
    private static int lastSpread;

    /** One page line. Art and gaps carry no text; a keep line stays on a page with the line after it. */
    private record Line(@Nullable FormattedCharSequence text, int color, int indent, int height,
            @Nullable ItemStack icon, @Nullable String link, boolean keep, @Nullable String art) {
        /**
         * The shorter constructors default keep to false and art to null, which is the usual case
         * for text and gap lines.
         */
        Line(
                @Nullable FormattedCharSequence text,
                int color,
                int indent,
                int height,
                @Nullable ItemStack icon,
                @Nullable String link
        ) {
            this(text, color, indent, height, icon, link, false, null);
        }

        Line(
                @Nullable FormattedCharSequence text,
                int color,
                int indent,
                int height,
                @Nullable ItemStack icon,
                @Nullable String link,
                boolean keep
        ) {
            this(text, color, indent, height, icon, link, keep, null);
        }
    }

    /** Where the search box stood and the page was, before a jump moved the book. */
    private record Place(String query, int spread) {
    }

    /**
     * The whole book as pages, rebuilt by layout on every init. A spread shows pages 2·spread and
     * 2·spread + 1.
     */
    private final List<List<Line>> pages = new ArrayList<>();
    /** Each destination's first page: the contents, index, chapter, category and entry keys. */
    private final Map<String, Integer> starts = new HashMap<>();
    /** The current search's pages -- shown while the box has text. */
    private List<List<Line>> results = List.of();
    /**
     * The book spread shown when not searching. It is clamped in init and goTo, and every turn of
     * the book copies it into lastSpread.
     */
    private int spread;
    /** The spread shown within the current results; a new search starts at the first. */
    private int resultSpread;
    /** A destination to open on, applied in init once the layout is known. */
    private @Nullable String pendingTarget;
    /** Where the last jumps came from, newest first; at most 64 are kept. */
    private final Deque<Place> history = new ArrayDeque<>();

    /**
     * Not final because refresh swaps in a freshly loaded book before laying out again.
     */
    private GuideBook book;

    /**
     * Top-left corner of the book, computed in init from the screen size. All drawing and
     * hit-testing is measured from it.
     */
    private int x0;
    private int y0;
    /**
     * Null until the first init, which is what updateButtons checks for.
     */
    private PageButton back;
    private PageButton forward;
    private Button backButton;
    /**
     * Recreated on every init, and carries its text over from the previous box.
     */
    private EditBox search;

    /**
     * The screen to return to on close. When null, the screen closes the usual way.
     */
    private @Nullable final Screen parent;

    /**
     * The starting spread comes from the static lastSpread. The target is only stored here,
     * because neither can be checked until init has laid out the pages.
     */
    private GuideBookScreen(GuideBook book, @Nullable Screen parent, @Nullable String target) {
        super(Component.literal(book.title()));
        this.book = book;
        this.parent = parent;
        this.spread = lastSpread;
        this.pendingTarget = target;
    }

    /** Open the book where it was last left. */
    public static void open() {
        // Loads the book afresh on every open, merged with whatever almanac has arrived so far.
        Minecraft.getInstance().gui.setScreen(new GuideBookScreen(load(), null, null));
    }

    /**
     * Open the book on {@code target} (an entry, chapter or category key) and, quitting the
     * book, step back to {@code parent}.
     */
    public static void openAt(String target, @Nullable Screen parent) {
        Minecraft.getInstance().gui.setScreen(new GuideBookScreen(load(), parent, target));
    }

    /** Open the book on the given spread. */
    static void openAt(int spread) {
        // Setting the static before opening works because the constructor reads lastSpread. An
        // out-of-range value is clamped in init.
        lastSpread = spread;
        open();
    }

    /** How many spreads are shown. */
    int spreads() {
        // Counts the spreads of whichever list is shown, so during a search it counts result
        // spreads. For example, 5 pages give (5 − 1) / 2 + 1 = 3.
        return lastSpreadIndex() + 1;
    }

    /** Turn straight to a spread. */
    void showSpread(int spread) {
        // goTo halves the page back into a spread and clamps it, so an out-of-range spread lands
        // on the first or last one.
        goTo(spread * 2);
    }

    /**
     * Merge an almanac (JSON) into the book; a book already open is refreshed and keeps the
     * reader's place. Malformed JSON keeps the previous almanac.
     */
    static void almanac(String json) {
        // Parsing and conversion finish before anything is replaced. A failure therefore returns
        // with the old almanac still in place and triggers no refresh.
        try {
            almanac = Almanac.entries(JsonParser.parseString(json).getAsJsonObject(), lore());
        } catch (RuntimeException parse) {
            RenbefenMod.LOGGER.warn("Couldn't read the guide's almanac: {}", parse.toString());
            return;
        }
        // Only an open guide needs refreshing. Any later open picks up the new almanac through
        // load.
        if (Minecraft.getInstance().gui.screen() instanceof GuideBookScreen open) {
            open.refresh();
        }
    }

    /** The guide's lore, read once. */
    private static JsonObject lore() {
        if (lore != null) {
            return lore;
        }
        // Set to an empty object before reading. A missing or unreadable file then leaves it
        // empty, and it is never read again.
        lore = new JsonObject();
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(Identifier.fromNamespaceAndPath("renbefen", "guide/lore.json"));
        if (res.isPresent()) {
            try (Reader in = res.get().openAsReader()) {
                lore = JsonParser.parseReader(in).getAsJsonObject();
            } catch (Exception e) {
                RenbefenMod.LOGGER.warn("Couldn't read the guide's lore: {}", e.toString());
            }
        }
        return lore;
    }

    /**
     * Tries the selected language first, then en_us. A missing resource is skipped, and a failed
     * parse is logged before the next one is tried. Every parsed book is merged with the current
     * almanac. When neither file loads, it returns a built-in one-chapter book that reports the
     * missing pages, so the screen still has something to lay out.
     */
    static GuideBook load() {
        Minecraft mc = Minecraft.getInstance();
        String lang = mc.getLanguageManager().getSelected();
        for (String l : new String[] { lang, "en_us" }) {
            Optional<Resource> res = mc.getResourceManager().getResource(Identifier.fromNamespaceAndPath("renbefen", "guide/" + l + ".json"));
            if (res.isEmpty()) {
                continue;
            }
            try (Reader in = res.get().openAsReader()) {
                return GuideBook.parse(JsonParser.parseReader(in).getAsJsonObject()).with(almanac);
            } catch (Exception e) {
                RenbefenMod.LOGGER.warn("Couldn't read the guide book {}: {}", l, e.toString());
            }
        }
        return new GuideBook(
                "The Planeswalker's Guide",
                "",
                List.of(
                        new GuideBook.Chapter(
                                "missing",
                                "Missing pages",
                                "minecraft:book",
                                List.of("This copy's pages are missing: the guide's text (assets/renbefen/guide/en_us.json) didn't load.")
                        )
                )
        );
    }

    /** Re-read the book, re-paginate, and put the page back under the reader's hand. */
    private void refresh() {
        // Notes which destination the left page belongs to and how many pages into it the reader
        // is, because a new layout can move every section. At spread 5 (page 10), inside a section
        // starting on page 8, into is 2. If that section now starts on page 12, the reader lands
        // on spread (12 + 2) / 2 = 7.
        int page = spread * 2;
        String anchor = anchorAt(page);
        int into = anchor == null ? 0 : page - starts.get(anchor);
        book = load();
        // Cleared so that the rebuild's init does not jump to an opening target instead of the
        // reader's place.
        pendingTarget = null;
        // rebuildWidgets runs init again, which calls layout and rebuilds starts from the new
        // book.
        rebuildWidgets();
        // If the anchor is gone from the new book, the spread as clamped in init stays.
        if (anchor != null && starts.containsKey(anchor)) {
            spread = Math.clamp((starts.get(anchor) + into) / 2, 0, Math.max(0, (pages.size() - 1) / 2));
        }
        updateButtons();
    }

    /** The destination whose page covers {@code page} -- the one the reader meant. */
    private @Nullable String anchorAt(int page) {
        // Picks the destination with the greatest start page that is not after page. With starts
        // at 0, 2 and 5, page 4 gives the one at 2. The comparison is strict, so among keys
        // sharing a start page the first one iteration reaches wins. The result is null when no
        // start lies at or before page.
        String best = null;
        int at = -1;
        for (Map.Entry<String, Integer> e : starts.entrySet()) {
            if (e.getValue() <= page && e.getValue() > at) {
                at = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    @Override
    protected void init() {
        // Centres the book horizontally. Vertically it centres the book together with the control
        // row below it, but never closer than 4 pixels to the top.
        x0 = (width - BOOK_W) / 2;
        y0 = Math.max(4, (height - BOOK_H - BOTTOM) / 2);
        // Layout must run before the clamp, because the book's last spread depends on the page count.
        layout();
        spread = Math.clamp(spread, 0, Math.max(0, (pages.size() - 1) / 2));

        // An unknown target is ignored and the reader stays on the clamped spread. A known one
        // also updates lastSpread, so reopening returns there.
        if (pendingTarget != null && starts.containsKey(pendingTarget)) {
            spread = starts.get(pendingTarget) / 2;
            lastSpread = spread;
        }
        pendingTarget = null;

        int buttonsY = y0 + BOOK_H - 18;
        back = addRenderableWidget(new PageButton(x0 + MARGIN - 4, buttonsY, false, b -> turn(-1), true));
        forward = addRenderableWidget(new PageButton(x0 + BOOK_W - MARGIN - 19, buttonsY, true, b -> turn(1), true));

        // The control row under the book holds Back, the search box, Contents and Done. Together
        // they span exactly the book's 312-pixel width.
        int y = y0 + BOOK_H + 6;
        int x = x0;
        backButton = addRenderableWidget(
                Button.builder(Component.translatable("renbefen.guide.back"), b -> goBack()).bounds(x, y, 44, 20).build()
        );
        // Reads the old box before replacing it, so a resize or refresh keeps the query. On the
        // first init there is no box yet, and the query starts empty.
        String query = search == null ? "" : search.getValue();
        search = new EditBox(font, x + 48, y, 150, 20, Component.translatable("renbefen.guide.search"));
        search.setHint(Component.translatable("renbefen.guide.search_hint").withStyle(ChatFormatting.GRAY));
        search.setMaxLength(64);
        // The value is set before the responder is attached, so setup does not fire searched. The
        // explicit call further down rebuilds the results once for the new layout, which also
        // sends them back to their first spread.
        search.setValue(query);
        search.setResponder(this::searched);
        addRenderableWidget(search);
        addRenderableWidget(
                Button.builder(Component.translatable("renbefen.guide.contents"), b -> follow("chapter:contents")).bounds(x + 202, y, 52, 20).build()
        );
        addRenderableWidget(
                Button.builder(Component.translatable("gui.done"), b -> onClose()).bounds(x + 258, y, 54, 20).build()
        );
        searched(query);
        updateButtons();
    }

    /**
     * With the current constants this is 132: the book width minus both margins and a spine gap on
     * each side, halved.
     */
    private int pageWidth() {
        return (BOOK_W - MARGIN * 2 - SPINE * 2) / 2;
    }

    private int pageHeight() {
        return BOOK_H - TOP - BOTTOM;
    }

    // ----- Layout: the book as text lines, grouped into pages. -----

    private void layout() {
        // Both are cleared because place only appends, and init runs on every resize and refresh.
        pages.clear();
        starts.clear();
        int w = pageWidth();

        // Contents pages: the book's title and subtitle, then the chapter list, each row a link.
        List<Line> contents = new ArrayList<>();
        List<FormattedCharSequence> title = font.split(Component.literal(book.title()).withStyle(ChatFormatting.BOLD), w);
        for (int i = 0; i < title.size(); i++) {
            // The title's last wrapped line is 14 high instead of LINE, which sets it apart from
            // the subtitle.
            contents.add(new Line(title.get(i), HEADING, 0, i == title.size() - 1 ? 14 : LINE, null, null));
        }
        for (FormattedCharSequence s : font.split(Component.literal(book.subtitle()).withStyle(ChatFormatting.ITALIC), w)) {
            contents.add(new Line(s, FAINT, 0, LINE, null, null));
        }
        contents.add(gap(6));
        for (GuideBook.Chapter c : book.chapters()) {
            contents.addAll(titled(Component.literal(c.title()), LINK, ROW, icon(c.icon()), "chapter:" + c.id(), w));
        }
        place("chapter:contents", contents);

        // Index pages: one title per non-empty category with its entry count, each opening that category's page.
        List<GuideBook.Category> categories = book.categories().stream()
                .filter(c -> !book.inCategory(c.id()).isEmpty())
                .toList();
        // Only categories that have entries take part. When none do, no index section is placed
        // and starts holds no index key, so a link to it does nothing.
        if (!categories.isEmpty()) {
            List<Line> index = new ArrayList<>();
            // The index heading is marked keep, so it stays on the page with the first category
            // row.
            index.add(
                    new Line(
                            Component.translatable("renbefen.guide.index").withStyle(ChatFormatting.BOLD).getVisualOrderText(),
                            HEADING,
                            0,
                            14,
                            null,
                            null,
                            true
                    )
            );
            for (GuideBook.Category c : categories) {
                // Appends the entry count in faint ink after two spaces; a category with 7 entries
                // reads "Title  7".
                Component text = Component.literal(c.title()).append(Component.literal("  " + book.inCategory(c.id()).size()).withColor(FAINT));
                index.addAll(titled(text, LINK, 17, icon(c.icon()), "category:" + c.id(), w));
            }
            place("index", index);
        }

        // Chapter pages: each chapter onto the pages it needs.
        for (GuideBook.Chapter c : book.chapters()) {
            // Chapter headings are not links. Each raw line goes through text(), which handles
            // gaps, pictures, headings, bullets, quotes and facts.
            List<Line> lines = new ArrayList<>(titled(Component.literal(c.title()).withStyle(ChatFormatting.BOLD), HEADING, 20, icon(c.icon()), null, w));
            for (String raw : c.lines()) {
                text(lines, raw, w);
            }
            place("chapter:" + c.id(), lines);
        }

        // Category pages: the category's title, then links to its entries.
        for (GuideBook.Category c : categories) {
            List<Line> lines = new ArrayList<>(titled(Component.literal(c.title()).withStyle(ChatFormatting.BOLD), HEADING, 20, icon(c.icon()), null, w));
            for (GuideBook.Entry e : book.inCategory(c.id())) {
                lines.addAll(titled(Component.literal(e.title()), LINK, ROW, icon(e.icon()), e.id(), w));
            }
            place("category:" + c.id(), lines);
        }

        // The entries: categorized ones in category order, then any others at the end of the book.
        for (GuideBook.Category c : categories) {
            // Each categorized entry is placed under its bare id, so starts holds entry keys next
            // to the prefixed chapter and category keys.
            for (GuideBook.Entry e : book.inCategory(c.id())) {
                place(e.id(), entry(e, c, w));
            }
        }
        for (GuideBook.Entry e : book.entries()) {
            // Skips entries already placed through a category, so each entry is filed once and the
            // rest follow at the end without a category line.
            if (!starts.containsKey(e.id())) {
                place(e.id(), entry(e, null, w));
            }
        }
    }

    /** File a section onto fresh pages, noting where its first one stands. */
    private void place(String key, List<Line> lines) {
        // Each section is paginated on its own, so it always begins on a new page, though not
        // always on the left side of a spread.
        starts.put(key, pages.size());
        pages.addAll(paginate(lines));
    }

    /** An entry: its title and category, its lines, then "See also". */
    private List<Line> entry(GuideBook.Entry e, GuideBook.@Nullable Category c, int w) {
        List<Line> out = new ArrayList<>(
                titled(Component.literal(e.title()).withStyle(ChatFormatting.BOLD), HEADING, 20, icon(e.icon()), null, w)
        );
        // Only entries placed through a category show its name under the title.
        if (c != null) {
            out.add(new Line(Component.literal(c.title()).withStyle(ChatFormatting.ITALIC).getVisualOrderText(), FAINT, 20, 12, null, null));
        }
        out.add(gap(3));
        for (String raw : e.lines()) {
            text(out, raw, w);
        }
        // References whose keys have no title in the book are dropped. When none remain, no See
        // also block is added.
        List<String> see = e.see().stream().filter(s -> book.titleOf(s).isPresent()).toList();
        if (!see.isEmpty()) {
            // Keep the entry's last line on the page with its references.
            Line last = out.getLast();
            if (last.text() != null) {
                // Rebuilt because records are immutable. This keep flag chains the body's last
                // text line to the small gap, and through it to the references, so paginate moves
                // them together.
                out.set(out.size() - 1, new Line(last.text(), last.color(), last.indent(), last.height(), last.icon(), last.link(), true));
            }
            // A half-line gap marked keep, so it binds to the first See also line.
            out.add(new Line(null, 0, 0, LINE / 2, null, null, true));
            // A "See also" line linking each referenced entry that exists.
            StringBuilder line = new StringBuilder("= ").append(Component.translatable("renbefen.guide.see_also").getString()).append(": ");
            for (int i = 0; i < see.size(); i++) {
                // Each key is wrapped in double brackets, and the line goes through text() like
                // any body line. For keys a and b the raw line is "= <label>: [[a]], [[b]]", where
                // the label is translated.
                line.append(i == 0 ? "" : ", ").append("[[").append(see.get(i)).append("]]");
            }
            int from = out.size();
            text(out, line.toString(), w);
            // Marks every wrapped See also line except the last as keep, so the whole block stays
            // on one page whenever it fits.
            for (int i = from; i < out.size() - 1; i++) {
                Line l = out.get(i);
                out.set(i, new Line(l.text(), l.color(), l.indent(), l.height(), l.icon(), l.link(), true));
            }
        }
        return out;
    }

    /**
     * Turns one raw guide line into wrapped page lines and appends them to out. A blank line
     * becomes a half-line gap, and a picture line becomes an art line plus its caption. Anything
     * else becomes styled runs wrapped to the page width. Inline links are not stored in
     * Line.link: they are span insertions carrying LINK_MARK, which linkAt reads back from the
     * pixel under the mouse.
     */
    private void text(List<Line> out, String raw, int w) {
        if (raw.isBlank()) {
            out.add(gap(LINE / 2));
            return;
        }
        if (GuideBook.picture(raw)) {
            // A picture: the art at full page width, kept with its caption below.
            out.add(new Line(null, 0, 0, w * ART_H / ART_W + 2, null, null, true, GuideBook.pictureKey(raw)));
            String caption = GuideBook.pictureCaption(raw);
            List<FormattedCharSequence> wrapped = caption.isEmpty()
                ? List.of()
                : font.split(Component.literal(caption).withStyle(ChatFormatting.ITALIC), w);
            for (int i = 0; i < wrapped.size(); i++) {
                // Every caption line except the last is keep, so the caption travels with the art
                // as one block. With no caption, the art line still keeps with the gap that
                // follows.
                out.add(new Line(wrapped.get(i), FAINT, 0, LINE, null, null, i < wrapped.size() - 1));
            }
            out.add(gap(4));
            return;
        }
        boolean heading = GuideBook.heading(raw);
        boolean bullet = GuideBook.bullet(raw);
        boolean quote = GuideBook.quote(raw);
        boolean fact = GuideBook.fact(raw);
        MutableComponent text = Component.empty();
        // A fact line opens with its label in bold label ink, followed by ": ". Any linked run in
        // the label is underlined and followed like a body link.
        if (fact) {
            for (GuideBook.Run run : book.titledRuns(GuideBook.factLabel(raw))) {
                // A run counts as a link only if its key has a title in the book. Otherwise it
                // keeps its normal colour and cannot be clicked.
                boolean link = run.linked() && book.titleOf(run.link()).isPresent();
                Style style = Style.EMPTY.withColor(link ? LINK : LABEL).withBold(true);
                if (link) {
                    style = style.withUnderlined(true).withInsertion(LINK_MARK + run.link());
                }
                text.append(Component.literal(run.text()).withStyle(style));
            }
            text.append(Component.literal(": ").withStyle(Style.EMPTY.withColor(LABEL).withBold(true)));
        }
        for (GuideBook.Run run : book.titledRuns(raw)) {
            boolean link = run.linked() && book.titleOf(run.link()).isPresent();
            // Colour precedence is link, then command, then heading, then quote, and otherwise
            // plain ink.
            Style style = Style.EMPTY.withColor(link ? LINK : (run.command() ? COMMAND : (heading ? HEADING : (quote ? QUOTE : INK))));
            if (heading) {
                style = style.withBold(true);
            }
            if (quote) {
                style = style.withItalic(true);
            }
            if (link) {
                style = style.withUnderlined(true).withInsertion(LINK_MARK + run.link());
            }
            text.append(Component.literal(run.text()).withStyle(style));
        }
        if (heading) {
            // A keep gap goes before a heading, so the space travels with the heading instead of
            // closing the previous page.
            out.add(new Line(null, 0, 0, LINE / 2 - 1, null, null, true));
        }
        // Bullet text wraps 8 pixels narrower. The first line starts at the margin with a "• "
        // prefix, and continuation lines are indented by 8.
        int indent = bullet ? 8 : 0;
        List<FormattedCharSequence> wrapped = font.split(text, w - indent);
        for (int i = 0; i < wrapped.size(); i++) {
            FormattedCharSequence s = wrapped.get(i);
            if (bullet && i == 0) {
                s = FormattedCharSequence.composite(Component.literal("• ").withColor(INK).getVisualOrderText(), s);
            }
            // Heading lines are keep, so a heading is never left at the foot of a page without the
            // line after it. The color field is INK, but each span carries its own colour.
            out.add(new Line(s, INK, bullet && i == 0 ? 0 : indent, LINE, null, null, heading));
        }
    }

    /**
     * A gap has no text, icon or art, so paginate drops it whenever it would open a page.
     */
    private static Line gap(int height) {
        return new Line(null, 0, 0, height, null, null);
    }

    /** A title row: the first line carries the icon, and every line is indented past it. */
    private List<Line> titled(Component text, int color, int height, @Nullable ItemStack icon, @Nullable String link, int w) {
        List<Line> out = new ArrayList<>();
        // Wraps 20 pixels narrower because every line is indented 20 to clear the 16-pixel icon.
        List<FormattedCharSequence> lines = font.split(text, w - 20);
        // A single line takes the full requested height, such as ROW's 18, and the icon and text
        // are centred within it.
        if (lines.size() == 1) {
            out.add(new Line(lines.getFirst(), color, 20, height, icon, link));
            return out;
        }
        for (int i = 0; i < lines.size(); i++) {
            // Wrapped titles use LINE-high rows, with the extra height given to the last row: 10 +
            // max(2, 2) = 12 for height 18, and 14 for height 20. Every row except the last is
            // keep, so a wrapped title never splits across pages.
            int h = i == lines.size() - 1 ? LINE + Math.max(2, height - 16) : LINE;
            out.add(new Line(lines.get(i), color, 20, h, i == 0 ? icon : null, link, i < lines.size() - 1));
        }
        return out;
    }

    /** Group lines into pages; a run of keep lines moves to the next page as a whole when it fits there. */
    private List<List<Line>> paginate(List<Line> lines) {
        List<List<Line>> out = new ArrayList<>();
        List<Line> page = new ArrayList<>();
        int used = 0;
        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            int need = l.height();
            // need adds up this line and every line a chain of keep flags ties to it. The chain
            // stops at the first line without keep, or at the end.
            for (int j = i; j < lines.size() - 1 && lines.get(j).keep(); j++) {
                need += lines.get(j + 1).height();
            }
            // Breaks when this line alone overflows, or when it starts a keep chain that overflows
            // here but fits on an empty page. With 150 used, a 10-pixel keep line followed by a
            // 10-pixel line gives 170 > 162, which forces the break. A chain taller than a whole
            // page is not moved; it splits wherever it overflows.
            boolean breakHere = used + l.height() > pageHeight() || (l.keep() && used + need > pageHeight() && need <= pageHeight());
            // An empty page is never emitted, so a line taller than a page is placed alone on a
            // page instead of opening empty ones.
            if (breakHere && !page.isEmpty()) {
                out.add(page);
                page = new ArrayList<>();
                used = 0;
            }
            // This also drops the leading gaps of a section, and a dropped gap adds nothing to
            // used.
            if (page.isEmpty() && l.text() == null && l.icon() == null && l.art() == null) {
                continue; // no page opens with a gap
            }
            page.add(l);
            used += l.height();
        }
        if (!page.isEmpty()) {
            out.add(page);
        }
        return out;
    }

    /**
     * An empty or unparsable id, or an unknown or empty item, gives null, and the row then draws
     * no icon. Exceptions from the lookup end the same way.
     */
    private static @Nullable ItemStack icon(String id) {
        Identifier key = id.isEmpty() ? null : Identifier.tryParse(id);
        if (key == null) {
            return null;
        }
        try {
            Optional<ItemStack> stack = BuiltInRegistries.ITEM
                    .get(key)
                    .map(h -> new ItemStack(h.value()));
            return stack.filter(s -> !s.isEmpty()).orElse(null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ----- Search. -----

    private boolean searching() {
        // search is null until the first init.
        return search != null && !search.getValue().isBlank();
    }

    /** Rebuild the results pages for {@code query}; the ranking is the shared search's concern. */
    private void searched(String query) {
        // Clearing the box empties the results, and shown() falls back to the book at its saved
        // spread.
        if (query.isBlank()) {
            results = List.of();
            updateButtons();
            return;
        }
        int w = pageWidth();
        // Hits are ranked by GuideSearch and capped at MAX_RESULTS. The heading switches to the
        // nothing-found message when there are none, and the trimmed query is passed to it.
        List<GuideBook.Entry> found = GuideSearch.search(book, query, MAX_RESULTS);
        List<Line> lines = new ArrayList<>();
        Component head = Component.translatable(
                found.isEmpty() ? "renbefen.guide.nothing_found" : "renbefen.guide.results",
                query.trim()
        ).withStyle(ChatFormatting.BOLD);
        for (FormattedCharSequence s : font.split(head, w)) {
            lines.add(new Line(s, HEADING, 0, 12, null, null));
        }
        lines.add(gap(3));
        for (GuideBook.Entry e : found) {
            // Finds the category title by id for each hit. An entry with no matching category gets
            // no suffix.
            String cat = book.categories().stream().filter(c -> c.id().equals(e.category())).map(GuideBook.Category::title).findFirst().orElse("");
            Component text = Component.literal(e.title()).append(Component.literal(cat.isEmpty() ? "" : "  " + cat).withColor(FAINT));
            lines.addAll(titled(text, LINK, ROW, icon(e.icon()), e.id(), w));
        }
        results = paginate(lines);
        // A new or edited query always starts on the first results spread.
        resultSpread = 0;
        updateButtons();
    }

    private List<List<Line>> shown() {
        return searching() ? results : pages;
    }

    private int shownSpread() {
        return searching() ? resultSpread : spread;
    }

    /**
     * With 0 or 1 page this is 0, and 6 pages give (6 − 1) / 2 = 2.
     */
    private int lastSpreadIndex() {
        return Math.max(0, (shown().size() - 1) / 2);
    }

    // ----- Turning. -----

    private void turn(int by) {
        // Turns by whole spreads. goTo clamps the result, so turning past either end stays put.
        goTo((shownSpread() + by) * 2);
    }

    private void goTo(int page) {
        // An odd page rounds down to its spread, so page 7 opens spread 3, which holds pages 6 and
        // 7.
        int s = Math.clamp(page / 2, 0, lastSpreadIndex());
        if (searching()) {
            // During a search only the results position moves. The book's spread and lastSpread
            // stay as they were.
            resultSpread = s;
        } else {
            spread = s;
            lastSpread = s;
        }
        updateButtons();
    }

    /**
     * Jump to a destination -- a page key from a link, the contents button or a result; a
     * "replay:" target requests that replay instead.
     */
    private void follow(String target) {
        // A replay target is handed on together with this screen, and no history is recorded for
        // it.
        if (target.startsWith("replay:")) {
            ClientReplay.request(target.substring("replay:".length()), this);
            return;
        }
        Integer page = starts.get(target);
        // A key missing from starts, such as an index that was never placed, is ignored and
        // history is left untouched.
        if (page == null) {
            return;
        }
        // Records the query and the spread within the list being shown, so goBack can restore
        // either a book page or a result page.
        history.push(new Place(search.getValue(), shownSpread()));
        // Once more than 64 places are held, the oldest falls off the end.
        if (history.size() > 64) {
            history.removeLast();
        }
        // A jump clears the search and lets go of the keyboard.
        search.setValue("");
        search.setFocused(false);
        setFocused(null);
        // Runs after the search is cleared, so goTo sees searching() as false and moves the book's
        // spread.
        goTo(page);
    }

    /** Retrace the last jump: the search box comes back with the page. */
    private void goBack() {
        // poll takes the newest place. With an empty history nothing happens, and the Back button
        // is inactive in that case anyway.
        Place p = history.poll();
        if (p == null) {
            return;
        }
        search.setValue(p.query());
        if (p.query().isBlank()) {
            // An empty query restores the book spread, clamped in case the layout changed since
            // the jump.
            spread = Math.clamp(p.spread(), 0, lastSpreadIndex());
            lastSpread = spread;
        } else {
            // setResponder ran searched(query) already: the results are current, and only the
            // page within them is restored.
            resultSpread = Math.clamp(p.spread(), 0, lastSpreadIndex());
        }
        updateButtons();
    }

    private void updateButtons() {
        if (back == null) {
            return;
        }
        // The arrows hide at either end of the list shown. Back is active only while there is
        // history to retrace.
        back.visible = shownSpread() > 0;
        forward.visible = shownSpread() < lastSpreadIndex();
        backButton.active = !history.isEmpty();
    }

    /** X of page 0 or 1 within the spread. */
    private int pageX(int side) {
        // The left page starts after the margin. The right page starts a spine gap past the
        // middle, so each page is pageWidth wide with the spine between them.
        return side == 0 ? x0 + MARGIN : x0 + BOOK_W / 2 + SPINE;
    }

    // ----- The page. -----

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the book is open.
        return false;
    }

    @Override
    public void onClose() {
        // Quitting the book steps back to the screen it was opened from, if any.
        if (parent != null) {
            Minecraft.getInstance().gui.setScreen(parent);
        } else {
            super.onClose();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Leather binding: dark edge, border, paper within.
        g.fill(x0 - 5, y0 - 5, x0 + BOOK_W + 5, y0 + BOOK_H + 5, LEATHER_DARK);
        g.fill(x0 - 4, y0 - 4, x0 + BOOK_W + 4, y0 + BOOK_H + 4, LEATHER);
        g.fill(x0, y0, x0 + BOOK_W, y0 + BOOK_H, PAPER_EDGE);
        g.fill(x0 + 2, y0 + 2, x0 + BOOK_W - 2, y0 + BOOK_H - 2, PAPER);

        // The spine is a darker line down the middle, with faint translucent shading on either
        // side.
        int mid = x0 + BOOK_W / 2;
        g.fill(mid - 1, y0, mid + 1, y0 + BOOK_H, 0xFFC9B48C);
        g.fill(mid - 4, y0, mid - 1, y0 + BOOK_H, 0x22000000);
        g.fill(mid + 1, y0, mid + 4, y0 + BOOK_H, 0x22000000);

        List<List<Line>> shown = shown();
        for (int side = 0; side < 2; side++) {
            // Draws pages 2·spread and 2·spread + 1. If the last spread has only one page, the
            // right side is left blank.
            int index = shownSpread() * 2 + side;
            if (index >= shown.size()) {
                break;
            }
            int x = pageX(side);
            int y = y0 + TOP;
            for (Line l : shown.get(index)) {
                // Whole-row hover applies only to lines with their own link. Inline links are not
                // highlighted while drawing.
                boolean hover = l.link() != null && mouseX >= x && mouseX < x + pageWidth() && mouseY >= y && mouseY < y + l.height();
                if (l.icon() != null) {
                    // The icon is centred vertically, which puts it 1 pixel down in an 18-high
                    // row.
                    g.fakeItem(l.icon(), x, y + (l.height() - 16) / 2);
                }
                if (l.art() != null) {
                    int w = pageWidth();
                    int h = l.height() - 2;
                    // GuideArt.get may return null, and the waiting plate is drawn until the art
                    // is available.
                    GuideArt.Art art = GuideArt.get(l.art());
                    g.fill(x - 1, y - 1, x + w + 1, y + h + 1, PAPER_EDGE);
                    if (art != null) {
                        // The whole texture is scaled to the page width and to the line's height
                        // minus 2.
                        g.blit(RenderPipelines.GUI_TEXTURED, art.id(), x, y, 0.0f, 0.0f, w, h, art.width(), art.height(), art.width(), art.height());
                    } else {
                        // Art not available yet: a plain plate with an ellipsis.
                        g.fill(x, y, x + w, y + h, 0xFFE8DABA);
                        String waiting = "…";
                        g.text(font, waiting, x + (w - font.width(waiting)) / 2, y + h / 2 - 4, FAINT, false);
                    }
                }
                if (l.text() != null) {
                    // Text is 8 pixels tall and centred in its row, 5 pixels down in an 18-high
                    // row. The hover underline sits one pixel below the text.
                    int ty = y + (l.height() - 8) / 2;
                    g.text(font, l.text(), x + l.indent(), ty, hover ? LINK_HOVER : l.color(), false);
                    if (hover) {
                        g.fill(x + l.indent(), ty + 9, x + l.indent() + font.width(l.text()), ty + 10, LINK_HOVER);
                    }
                }
                // y must advance exactly as it does in linkAt, which repeats this walk to find
                // what was clicked.
                y += l.height();
            }
            // Page numbers, faint, at the foot.
            String number = Integer.toString(index + 1);
            // Numbers count from 1 across the list shown, so result pages get their own numbering.
            g.text(font, number, x + (pageWidth() - font.width(number)) / 2, y0 + BOOK_H - 14, FAINT, false);
        }

        // Widgets are drawn after the book, so the buttons and search box sit on top of it.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    /** The link under the mouse on the spread shown: the line's own, or the span the mouse is over. */
    private @Nullable String linkAt(double mx, double my) {
        // Walks the shown pages exactly as drawing does, so the row found is the one drawn under
        // the mouse.
        List<List<Line>> shown = shown();
        for (int side = 0; side < 2; side++) {
            int index = shownSpread() * 2 + side;
            if (index >= shown.size()) {
                break;
            }
            int x = pageX(side);
            int y = y0 + TOP;
            for (Line l : shown.get(index)) {
                if (mx >= x && mx < x + pageWidth() && my >= y && my < y + l.height()) {
                    // A row's own link wins. A gap or art row under the mouse yields nothing.
                    if (l.link() != null) {
                        return l.link();
                    }
                    if (l.text() == null) {
                        return null;
                    }
                    // Otherwise the x position within the text, past the indent, picks the span.
                    // Only insertions that carry LINK_MARK count as links.
                    Style s = styleAt(font, l.text(), (int) mx - x - l.indent());
                    String insertion = s == null ? null : s.getInsertion();
                    return insertion != null && insertion.startsWith(LINK_MARK) ? insertion.substring(LINK_MARK.length()) : null;
                }
                y += l.height();
            }
        }
        return null;
    }

    /** The style of the rendered span under pixel {@code x}. */
    private static @Nullable Style styleAt(Font font, FormattedCharSequence line, int x) {
        // Pixels to the left of the text, inside the indent, match nothing.
        if (x < 0) {
            return null;
        }
        // Single-element arrays let the lambda update the running position and the result. It
        // walks glyph by glyph, adding each width: with 6-pixel glyphs, x = 15 passes 0–6 and 6–12
        // and stops in the third glyph, returning its style. Past the end of the line nothing
        // matches, and null is returned.
        float[] at = { 0 };
        Style[] found = { null };
        line.accept((index, style, codepoint) -> {
            float w = font.width(FormattedCharSequence.codepoint(codepoint, style));
            if (x < at[0] + w) {
                found[0] = style;
                return false;
            }
            at[0] += w;
            return true;
        });
        return found[0];
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // This button always steps back, before any widget sees the click.
        if (click.button() == 3) {
            goBack();
            return true;
        }
        // Widgets get the click first, so buttons and the search box take priority over links
        // underneath them.
        if (super.mouseClicked(click, doubleClick)) {
            return true;
        }
        if (click.button() == 0) {
            String link = linkAt(click.x(), click.y());
            if (link != null) {
                follow(link);
                return true;
            }
            // Clicking anywhere but the box or a link lets go of the keyboard, so the reading
            // keys turn the page again.
            setFocused(null);
            search.setFocused(false);
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (scrollY != 0) {
            turn(scrollY < 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        if (search.isFocused()) {
            // Typing: Enter jumps to the best hit; Escape falls through to the keys below.
            if (key.key() == GLFW.GLFW_KEY_ENTER || key.key() == GLFW.GLFW_KEY_KP_ENTER) {
                // Jumps to the single top-ranked hit through follow, which also clears the search.
                // With no hits it does nothing, but the key is still consumed.
                GuideSearch.search(book, search.getValue(), 1).stream().findFirst().ifPresent(first -> follow(first.id()));
                return true;
            }
            // Other keys go to the focused box for editing. Escape reaches the switch below, which
            // has no case for it, so it gets the default handling.
            if (key.key() != GLFW.GLFW_KEY_ESCAPE) {
                return super.keyPressed(key);
            }
        }
        // The reading keys act on whichever list is shown. Home goes to page 0, which is the first
        // spread.
        switch (key.key()) {
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_PAGE_DOWN -> turn(1);
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_PAGE_UP -> turn(-1);
            case GLFW.GLFW_KEY_HOME -> goTo(0);
            case GLFW.GLFW_KEY_BACKSPACE -> goBack(); // back out
            default -> { return super.keyPressed(key); }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        // Typing any character but whitespace anywhere starts a search.
        if (!search.isFocused() && input.isAllowedChatCharacter() && !Character.isWhitespace(input.codepoint())) {
            setFocused(search);
            search.setFocused(true);
        }
        return super.charTyped(input);
    }
}
