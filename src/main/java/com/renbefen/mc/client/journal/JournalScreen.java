/*
 * Shows the journal state from the server as a two-page book of plain fills and wrapped text. show
 * parses the JSON and opens or replaces the screen; init runs the page methods once in a measuring
 * pass, with null graphics and the book at its minimum height, to learn how tall the text runs,
 * then sizes and centres the book. Each frame, extractRenderState draws cover and paper and runs
 * the same page methods again for real.
 */
package com.renbefen.mc.client.journal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * The adventurer's journal — an open book: page one is the present (where you are, the current
 * mission, how far along), page two the horizon (which worlds are open, which are closed, which
 * you have conquered). It only displays the state the server sent.
 */
public final class JournalScreen extends Screen {
    /**
     * Sizes in GUI pixels; MIN_W and MAX_W bound the whole two-page spread, MIN_H the book's
     * height.
     */
    private static final int MIN_W = 312, MAX_W = 420, MIN_H = 200, MARGIN = 14, TOP = 14, BOTTOM = 10;
    private static final int SPINE = 10, LINE = 10;          // line height in pixels
    private static final int COVER = 0xFF24345F, COVER_DARK = 0xFF16203E;   // dark cover
    private static final int PAPER = 0xFFF3E7CC, PAPER_EDGE = 0xFFE2D2AE;   // paper, a shade deeper at the edge
    private static final int LIST_MAX = 8;                   // shorter lists get one line each; past that, comma-joined
    private static final int INK = 0xFF3B2A1A, HEADING = 0xFF1F3A78,
            GOLD = 0xFF9A6A10, FAINT = 0xFF8A7A60, BAR = 0xFF4A8A3A;

    private final JsonObject state;
    private int x0, y0, bookW = MIN_W, bookH = MIN_H;
    /**
     * Set only during init's measuring pass; while it is set, para and the progress bar draw
     * nothing, so left and right may receive null graphics.
     */
    private boolean measuring;

    private JournalScreen(JsonObject state) {
        super(Component.translatable("renbefen.journal.title"));
        this.state = state;
    }

    static void show(String json) {
        JsonObject obj;
        try {
            obj = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return;                                          // a torn payload opens nothing, not a crash
        }
        Minecraft mc = Minecraft.getInstance();
        // A newer state replaces an open journal in place; over any other screen the state is
        // dropped.
        if (mc.gui.screen() == null || mc.gui.screen() instanceof JournalScreen)
            mc.gui.setScreen(new JournalScreen(obj));
    }

    @Override
    protected void init() {
        // Example: a 500-wide screen gives 460, clamped to 420; a 300-wide screen gives 260,
        // raised to 312.
        bookW = Math.clamp(this.width - 40, MIN_W, MAX_W);
        // Measure both pages at the minimum height, then size the book to the taller page,
        // within the screen.
        measuring = true;
        bookH = MIN_H;
        // A zero origin makes the returned y values plain heights, and the bottom-pinned lines are
        // measured against MIN_H.
        x0 = y0 = 0;
        // The offsets match those used when drawing, relative to the book's origin. Example: pages
        // ending at 230 give need 240.
        int need = Math.max(left(null, MARGIN, TOP), right(null, bookW / 2 + SPINE, TOP)) + BOTTOM;
        measuring = false;
        // Example: need 240 on a 250-high screen is capped at 210; on screens under 240 high the
        // cap stays MIN_H, so the book is never shorter than 200.
        bookH = Math.clamp(need, MIN_H, Math.max(MIN_H, this.height - 40));
        x0 = (this.width - bookW) / 2;
        // The 24 pixels leave room for the Done button 6 pixels under the book; y0 is at least 4.
        y0 = Math.max(4, (this.height - bookH - 24) / 2);
        // Done button below the book.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(this.width / 2 - 50, y0 + bookH + 6, 100, 20).build());
    }

    @Override
    public boolean isPauseScreen() { return false; }         // the world goes on around an open book

    /**
     * Example: bookW 312 gives 156 - 14 - 10 = 132 pixels of text per page.
     */
    private int pageWidth() { return bookW / 2 - MARGIN - SPINE; }

    /**
     * Example: ns:foo asks for renbefen.plane.foo and shows ns:foo when that key has no
     * translation; an empty id shows a question mark.
     */
    static Component plane(String id) {
        if (id.isEmpty()) return Component.literal("?");
        // Namespaced ids translate by their path; a missing translation falls back to the raw id.
        return id.contains(":")
                ? Component.translatableWithFallback("renbefen.plane." + id.substring(id.indexOf(':') + 1), id)
                : Component.translatableWithFallback("renbefen.plane." + id, id);
    }

    private static String str(JsonObject o, String k) {
        var e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String k) {
        var e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    /** Draws (or, when only measuring, just counts) {@code text} as wrapped lines; returns the next y. */
    private int para(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
        // Each wrapped line advances y by LINE whether drawn or not, which is what makes the
        // measuring pass agree with the drawn pages.
        for (FormattedCharSequence line : font.split(text, pageWidth())) {
            if (!measuring) g.text(font, line, x, y, color, false);
            y += LINE;
        }
        return y;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Cover, then paper pages; the spine is shaded so the two read as one book.
        g.fill(x0 - 5, y0 - 5, x0 + bookW + 5, y0 + bookH + 5, COVER_DARK);
        g.fill(x0 - 4, y0 - 4, x0 + bookW + 4, y0 + bookH + 4, COVER);
        g.fill(x0, y0, x0 + bookW, y0 + bookH, PAPER_EDGE);
        g.fill(x0 + 2, y0 + 2, x0 + bookW - 2, y0 + bookH - 2, PAPER);
        int spine = x0 + bookW / 2;
        g.fill(spine - 1, y0, spine + 1, y0 + bookH, 0xFFC9B48C);
        g.fill(spine - 4, y0, spine - 1, y0 + bookH, 0x22000000);
        g.fill(spine + 1, y0, spine + 4, y0 + bookH, 0x22000000);
        g.enableScissor(x0 + 2, y0 + 2, x0 + bookW - 2, y0 + bookH - 2);   // overlong text never bleeds off the leaf
        // Pages draw inside the scissor and widgets after it is cleared, so the Done button below
        // the book is not clipped.
        left(g, x0 + MARGIN, y0 + TOP);
        right(g, spine + SPINE, y0 + TOP);
        g.disableScissor();
        super.extractRenderState(g, mouseX, mouseY, partial);
    }

    /** Page one — where you are, and how the mission stands. Returns the y after its last line. */
    private int left(GuiGraphicsExtractor g, int x, int y) {
        String here = str(state, "plane");
        if (here.isEmpty()) {
            y = para(g, Component.translatable("renbefen.journal.nowhere"), x, y, FAINT);
        } else {
            y = para(g, Component.translatable("renbefen.journal.here", plane(here)).withStyle(ChatFormatting.BOLD), x, y, HEADING) + 4;

            JsonObject mission = state.has("mission") ? state.getAsJsonObject("mission") : null;
            if (mission == null) {
                y = para(g, Component.translatable("renbefen.journal.no_mission"), x, y, FAINT);
            } else {
                // Any kind other than trial or master, a missing one included, reads as endless.
                Component kind = switch (str(mission, "kind")) {
                    case "trial" -> Component.translatable("renbefen.journal.trial",
                            num(mission, "n"), num(mission, "of"));
                    case "master" -> Component.translatable("renbefen.journal.master");
                    default -> Component.translatable("renbefen.journal.endless");
                };
                y = para(g, kind, x, y, GOLD);
                y = para(g, Component.literal(str(mission, "title")).withStyle(ChatFormatting.BOLD), x, y, INK) + 2;
                y = para(g, Component.literal(str(mission, "text")), x, y, INK) + 2;
                if (!str(mission, "depth").isEmpty())
                    y = para(g, Component.translatable("renbefen.journal.depth." + str(mission, "depth")), x, y, GOLD);
                y += 2;
                // Progress bar.
                int count = Math.max(1, num(mission, "count")), done = Math.min(count, num(mission, "progress"));
                int w = pageWidth();
                if (!measuring) {
                    g.fill(x, y, x + w, y + 6, 0xFFB8A880);
                    g.fill(x + 1, y + 1, x + 1 + (w - 2) * done / count, y + 5, BAR);
                }
                y += 9;
                y = para(g, Component.translatable("renbefen.journal.progress", done, count), x, y, FAINT) + 6;
            }
        }

        // Campaign progress, pushed toward the bottom of the page.
        if (state.has("campaign")) {
            JsonObject c = state.getAsJsonObject("campaign");
            y = para(g, Component.translatable("renbefen.journal.campaign",
                    num(c, "stage"), num(c, "stages")), x, Math.max(y, y0 + bookH - 52), HEADING);
            // On the final stage only the finale line shows; otherwise trials done is capped at
            // the trial count.
            boolean last = num(c, "stage") == num(c, "stages");
            y = para(g, last
                    ? Component.translatable("renbefen.journal.campaign_finale", plane(str(c, "current")))
                    : Component.translatable("renbefen.journal.campaign_now",
                    plane(str(c, "current")), Math.min(num(c, "trials_done"), num(c, "trials")), num(c, "trials")),
                    x, y, INK);
        }
        return y;
    }

    /** Page two — the horizon: open, closed, and conquered. Returns the y after its last line. */
    private int right(GuiGraphicsExtractor g, int x, int y) {
        y = para(g, Component.translatable("renbefen.journal.open").withStyle(ChatFormatting.BOLD), x, y, HEADING) + 2;
        List<Component> open = new ArrayList<>();
        if (state.has("open"))
            state.getAsJsonArray("open").forEach(e -> open.add(plane(e.getAsString())));
        // Example: eight open planes get eight bulleted lines; a ninth turns them all into one
        // comma-joined paragraph.
        if (open.size() <= LIST_MAX) {
            for (Component name : open) y = para(g, Component.literal("• ").append(name), x, y, INK);
        } else {
            MutableComponent all = Component.empty();
            for (int i = 0; i < open.size(); i++) all.append(i > 0 ? Component.literal(", ").append(open.get(i)) : open.get(i));
            y = para(g, all, x, y, INK);
        }
        if (!state.has("spark") || !state.get("spark").getAsBoolean())
            y = para(g, Component.translatable("renbefen.journal.no_spark"), x, y + 2, FAINT);

        if (state.has("closed") && !state.getAsJsonArray("closed").isEmpty()) {
            MutableComponent shut = Component.empty();
            JsonArray a = state.getAsJsonArray("closed");
            for (int i = 0; i < a.size(); i++) {
                if (i > 0) shut.append(", ");
                shut.append(plane(a.get(i).getAsString()));
            }
            y = para(g, Component.translatable("renbefen.journal.closed", shut), x, y + 4, FAINT);
        }
        y += 6;

        if (state.has("conquered") && !state.getAsJsonArray("conquered").isEmpty()) {
            MutableComponent won = Component.empty();
            JsonArray a = state.getAsJsonArray("conquered");
            for (int i = 0; i < a.size(); i++) {
                if (i > 0) won.append(", ");
                won.append(plane(a.get(i).getAsString()));
            }
            y = para(g, Component.translatable("renbefen.journal.conquered", won), x, y, GOLD) + 4;
        }
        // The closing line sits at least 30 pixels above the bottom, and its returned y is what
        // init adds BOTTOM to when sizing the book.
        return para(g, Component.translatable("renbefen.journal.planeswalk"), x, Math.max(y, y0 + bookH - 30), FAINT);
    }
}
