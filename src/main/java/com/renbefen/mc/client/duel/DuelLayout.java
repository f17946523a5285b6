/*
 * Turns panel content counts and canvas size into rectangles for every duel-screen control.
 * compute works top-down and then bottom-up. It places the title and wraps the pile tabs under it,
 * solves the hand card width for the bottom row, and stacks phase buttons upward from the labels.
 * It then sizes the stack panel in the left column and fills the remaining choice area with
 * bottom-anchored plain buttons and a card grid above them. The solved card width fixes the label
 * line that bounds the dock, the stack column and the choice area, so it comes first.
 * Layout.preview is a separate call that reuses the solved title rect.
 */
package com.renbefen.mc.client.duel;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure layout solver for the duel screen (no Minecraft types, so it is unit-testable): turns the
 * current panel content counts + available canvas size into concrete rectangles for every control.
 *
 * Hand cards shrink from their largest size until the command zone and hand fit the bottom row;
 * if even the narrowest card doesn't fit, the hand cards overlap. The drawn card keeps the card
 * aspect, so hitbox and image stay aligned.
 */
public final class DuelLayout {

    public static final float ASPECT = 0.71590906f;          // card image w/h
    public static final int MARGIN = 6, GAP = 4;
    public static final int BUTTON_H = 18, LABEL_H = 11, TEXT_H = 10;
    public static final int ANSWER_H = 26, ANSWER_GAP = 12;
    public static final int TAB_H = 11, TAB_GAP = 2;
    /**
     * Stack panel width, header height, height of one entry row, and the footer height added when
     * some entries are hidden.
     */
    public static final int STACK_W = 124, STACK_HEAD = 12, STACK_ROW = 30, STACK_MORE = 10;
    public static final int STACK_MAX = 6;                   // most stack rows shown

    /** Inclusive-left/top rectangle on the canvas (widget-local coordinates). */
    public record Rect(int x, int y, int w, int h) {
        public int right() {
            return x + w;
        }

        public int bottom() {
            return y + h;
        }

        /**
         * Half-open on the right and bottom: a point at x + w or y + h lies outside, so rects
         * sharing an edge never both claim it.
         */
        public boolean contains(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        /**
         * Strict comparisons mean rects that only touch along an edge do not intersect.
         */
        public boolean intersects(Rect o) {
            return x < o.right() && o.x < right() && y < o.bottom() && o.y < bottom();
        }
    }

    /**
     * What the solver needs. Only counts and cheap string widths — the pixel measuring stays in the
     * caller (the screen owns the font).
     *
     * @param width,height     canvas size
     * @param handCount        cards in the own hand
     * @param commandCount     commanders laid beside the hand
     * @param cardChoices      number of card choices (0 = no card-choice grid)
     * @param plainWidths      label widths (unscaled px) of the plain choice buttons
     * @param buttons          phase buttons in the dock
     * @param buttonWidth      unpadded width of the widest phase-button label
     * @param titleLines       wrapped lines of the turn headline
     * @param status           true adds a status line under the headline
     * @param commandLabelWidth unscaled width of the command header
     * @param handLabelWidth   unscaled width of the hand header
     * @param top              y of the title block
     * @param pileTabs         pile tab widths (unscaled px)
     * @param stack            stack entries (0 = stack panel hidden)
     */
    public record Input(int width, int height, int handCount, int commandCount, int cardChoices,
                        List<Integer> plainWidths, int buttons, int buttonWidth, int titleLines,
                        boolean status, int commandLabelWidth, int handLabelWidth, int top,
                        List<Integer> pileTabs, int stack) {

        /** Without pile tabs and stack. */
        public Input(int width, int height, int handCount, int commandCount, int cardChoices,
                     List<Integer> plainWidths, int buttons, int buttonWidth, int titleLines,
                     boolean status, int commandLabelWidth, int handLabelWidth, int top) {
            // An empty tab list and stack count 0 leave the tab loop empty and the stack panel
            // zero-sized.
            this(width, height, handCount, commandCount, cardChoices, plainWidths, buttons,
                    buttonWidth, titleLines, status, commandLabelWidth, handLabelWidth, top, List.of(), 0);
        }

        /** Without pile tabs and stack, title at the default top. */
        public Input(int width, int height, int handCount, int commandCount, int cardChoices,
                     List<Integer> plainWidths, int buttons, int buttonWidth, int titleLines,
                     boolean status, int commandLabelWidth, int handLabelWidth) {
            this(width, height, handCount, commandCount, cardChoices, plainWidths, buttons,
                    buttonWidth, titleLines, status, commandLabelWidth, handLabelWidth, GAP);
        }
    }

    /** Solved layout: one rect per element (widget-local coordinates). */
    public record Layout(Rect title, Rect commandLabel, List<Rect> command, Rect handLabel,
                         List<Rect> hand, boolean handOverlaps, Rect choiceArea,
                         List<Rect> cardChoices, List<Rect> plainChoices, List<Rect> buttons,
                         List<Rect> pileTabs, Rect stack, int stackRows, Rect browse) {

        /**
         * Card-preview rectangle below the title, on the side of the screen away from {@code mouseX}.
         */
        public Rect preview(int width, int height, double mouseX) {
            int top = title.bottom() + GAP / 2;
            // Height is the room from the title down to the bottom margin, clamped to 80..340, and
            // width follows the card aspect; e.g. height 300 with title bottom 40 gives top 42 and
            // h = 300 - 42 - 6 = 252.
            int h = Math.max(80, Math.min(height - top - MARGIN, 340));
            int w = Math.round(h * ASPECT);
            // The preview hugs the left margin when the mouse is in the right half, otherwise the
            // right margin, so it does not sit under the pointer.
            int x = mouseX > width / 2.0 ? MARGIN : width - MARGIN - w;
            return new Rect(x, top, w, h);
        }
    }

    private DuelLayout() {
    }

    /**
     * Negative handCount is treated as 0, and commandCount, buttons or cardChoices of 0 or less
     * produce no rects for their group.
     */
    public static Layout compute(Input in) {
        int W = in.width(), H = in.height();

        // Title block (turn headline + optional status line) at the top.
        int titleH = Math.max(1, Math.min(3, in.titleLines())) * TEXT_H
                + (in.status() ? LABEL_H : 0) + 4;
        // titleLines is clamped to 1..3, so two lines plus a status line give 2*10 + 11 + 4 = 35
        // px.
        Rect title = new Rect(MARGIN, in.top(), W - 2 * MARGIN, titleH);

        // Pile tabs under the title. They wrap onto extra rows when the panel is narrow, and the
        // content band below ({@code contentTop}) moves down accordingly.
        List<Rect> tabs = new ArrayList<>();
        int tx = MARGIN, ty = title.bottom() + GAP / 2;
        for (int tw : in.pileTabs()) {
            int w = Math.min(tw, W - 2 * MARGIN);
            // A tab that would cross the right margin starts a new row unless it is the first in
            // its row; an over-wide tab is clamped to the row width instead, so every row holds at
            // least one tab.
            if (tx > MARGIN && tx + w > W - MARGIN) {
                tx = MARGIN;
                ty += TAB_H + TAB_GAP;
            }
            tabs.add(new Rect(tx, ty, w, TAB_H));
            tx += w + GAP;
        }
        // Everything in the content band starts below the last tab row, or below the title when
        // there are no tabs.
        int contentTop = (tabs.isEmpty() ? title.bottom() : tabs.getLast().bottom()) + GAP;

        // Hand row at the bottom; shrink the cards from the largest size until the command zone
        // and hand fit the row.
        int rowW = W - 2 * MARGIN;
        // Largest card height is 30% of the canvas height, clamped to 44..160; e.g. H 400 gives
        // maxH 120, maxW 86 and minW max(22, 53) = 53.
        int maxH = Math.clamp(Math.round(H * 0.30f), 44, 160);
        int maxW = Math.round(maxH * ASPECT);
        int minW = Math.max(22, Math.round(maxW * 0.62f));
        int n = Math.max(0, in.handCount());
        int cw = maxW;
        boolean overlap = false;
        // Shrinks one pixel at a time while command zone plus hand overflow the row; if no width
        // fits, it ends at minW - 1.
        while (cw >= minW && commandWidth(in, cw) + handWidth(n, cw) > rowW) {
            cw--;
        }
        // Only two or more cards can overlap; a single card that still doesn't fit keeps minW
        // without overlap.
        if (cw < minW) { // nothing fits: the narrowest card, then overlap to fit
            cw = minW;
            overlap = n > 1;
        }
        int ch = Math.round(cw / ASPECT);
        // The card row sits on the bottom margin, with the header labels one LABEL_H above it.
        int rowTop = H - MARGIN - ch;
        int labelY = rowTop - LABEL_H;

        int cmdW = commandWidth(in, cw);
        List<Rect> command = new ArrayList<>();
        // Commanders are 90% of the hand card width and are pushed down by ch - cch so their
        // bottoms line up with the hand.
        int ccw = Math.round(cw * 0.9f), cch = Math.round(ccw / ASPECT);
        for (int i = 0; i < in.commandCount(); i++) {
            command.add(new Rect(MARGIN + i * (ccw + GAP), rowTop + (ch - cch), ccw, cch));
        }
        // Width 0 when there are no commanders; otherwise the header spans at least its text, or
        // the command zone without its 10 px padding.
        Rect commandLabel = new Rect(MARGIN, labelY, in.commandCount() == 0 ? 0
                : Math.max(in.commandLabelWidth(), cmdW - 10), TEXT_H);

        // The hand begins right after the command zone, whose width already includes 10 px of
        // spacing.
        int handX = MARGIN + cmdW, handAvail = W - MARGIN - handX;
        int step = cw + GAP;
        if (overlap) {
            // n > 1 is guaranteed here, so the division is safe; cards are spread so the last one
            // ends at the right margin, but never closer than 8 px apart; e.g. handAvail 300, cw
            // 53, n 8 gives (300 - 53) / 7 = 35.
            step = Math.max(8, (handAvail - cw) / (n - 1));
        }
        List<Rect> hand = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            hand.add(new Rect(handX + i * step, rowTop, cw, ch));
        }
        Rect handLabel = new Rect(handX, labelY, Math.min(handAvail, in.handLabelWidth()), TEXT_H);

        // Phase dock: bottom-up from the labels.
        int bw = Math.clamp(in.buttonWidth() + 28, 88, Math.max(88, W / 4));
        List<Rect> buttons = new ArrayList<>();
        int by = labelY - GAP;
        // Placed from the bottom up, each ANSWER_H tall with ANSWER_GAP between; addFirst keeps
        // the list in top-to-bottom order.
        for (int i = in.buttons() - 1; i >= 0; i--) {
            by -= ANSWER_H;
            buttons.addFirst(new Rect(W - MARGIN - bw, by, bw, ANSWER_H));
            by -= ANSWER_GAP;
        }

        // Stack panel at the top of the left column: at most STACK_MAX rows, with a "more" footer
        // when not all entries fit.
        int columnH = Math.max(0, labelY - GAP - contentTop);
        Rect stack = new Rect(MARGIN, contentTop, 0, 0);
        int stackRows = 0;
        if (in.stack() > 0) {
            // Rows fitting under the header, capped at STACK_MAX and at the entry count, with at
            // least one row even when the column is too short.
            int shown = Math.min(in.stack(), Math.min(STACK_MAX, Math.max(1, (columnH - STACK_HEAD) / STACK_ROW)));
            if (shown < in.stack()) {
                // When entries are hidden, rows are recounted to leave room for the footer; e.g.
                // columnH 150 and 10 entries: (150 - 12) / 30 = 4, then (150 - 22) / 30 = 4, so
                // the panel height is 12 + 120 + 10 = 142.
                shown = Math.max(1, Math.min(shown, (columnH - STACK_HEAD - STACK_MORE) / STACK_ROW));
            }
            stackRows = shown;
            stack = new Rect(MARGIN, contentTop, STACK_W,
                    STACK_HEAD + shown * STACK_ROW + (shown < in.stack() ? STACK_MORE : 0));
        }

        // Choice area between the stack panel and the phase dock.
        int areaLeft = in.stack() > 0 ? stack.right() + GAP : MARGIN;
        // The dock column is reserved only when there are phase buttons.
        int areaRight = in.buttons() > 0 ? W - MARGIN - bw - GAP : W - MARGIN;
        // Both sides are held to at least 20 px even when the content band is squeezed to nothing.
        Rect area = new Rect(areaLeft, contentTop, Math.max(20, areaRight - areaLeft),
                Math.max(20, labelY - GAP - contentTop));

        // Plain buttons: bottom-anchored flow rows.
        List<Rect> plain = new ArrayList<>();
        List<List<Integer>> rows = new ArrayList<>();
        List<Integer> row = new ArrayList<>();
        int used = 0;
        for (int i = 0; i < in.plainWidths().size(); i++) {
            // Button width is label plus 12 px padding, capped to the area width; a row breaks
            // when the next button would overflow, but the first button in a row is always placed.
            int w = Math.min(area.w(), in.plainWidths().get(i) + 12);
            if (!row.isEmpty() && used + w > area.w()) {
                rows.add(row);
                row = new ArrayList<>();
                used = 0;
            }
            row.add(i);
            used += w + GAP;
        }
        if (!row.isEmpty()) {
            rows.add(row);
        }
        // Rows stack upward from the area bottom, dropping the last row's trailing GAP; e.g. 2
        // rows with area bottom 300 give 300 - 44 + 4 = 260, rows at 260 and 282.
        int plainTop = area.bottom() - rows.size() * (BUTTON_H + GAP) + GAP;
        // Filling an array indexed by input position keeps the output in plainWidths order.
        Rect[] plainRects = new Rect[in.plainWidths().size()];
        for (int r = 0; r < rows.size(); r++) {
            int x = area.x(), y = plainTop + r * (BUTTON_H + GAP);
            for (int i : rows.get(r)) {
                int w = Math.min(area.w(), in.plainWidths().get(i) + 12);
                plainRects[i] = new Rect(x, y, w, BUTTON_H);
                x += w + GAP;
            }
        }
        plain.addAll(List.of(plainRects));

        // Card-choice grid: fit the whole list into the area above the plain buttons.
        List<Rect> cards = new ArrayList<>();
        int m = in.cardChoices();
        if (m > 0) {
            // The grid gets the space above the plain buttons, less one GAP, or the whole area
            // when there are none.
            int availH = (rows.isEmpty() ? area.bottom() : plainTop - GAP) - area.y();
            int availW = area.w();
            // Starts at 1.15 times the largest hand card height (at most 170) and shrinks one
            // pixel at a time until all rows, each with a TEXT_H caption strip, fit availH.
            int gh = Math.min(Math.round(maxH * 1.15f), 170), gw = 1, cols = 1, gridRows = 1;
            while (gh >= 24) {
                gw = Math.round(gh * ASPECT);
                // n cells need n*gw + (n-1)*GAP, hence the added GAP; e.g. availW 300 and gw 86
                // give 304 / 90 = 3 columns.
                cols = Math.max(1, (availW + GAP) / (gw + GAP));
                gridRows = (m + cols - 1) / cols;
                if (gridRows * (gh + TEXT_H + GAP) - GAP <= availH) {
                    break;
                }
                gh--;
            }
            gw = Math.round(gh * ASPECT);
            // The grid is bottom-anchored just above the plain buttons, but never starts above the
            // area top.
            int top = (rows.isEmpty() ? area.bottom() : plainTop - GAP)
                    - (gridRows * (gh + TEXT_H + GAP) - GAP);
            top = Math.max(area.y(), top);
            for (int i = 0; i < m; i++) {
                int r = i / cols, c = i % cols;
                int inRow = Math.min(cols, m - r * cols);
                // Each row is centred on its own, so a short last row sits in the middle rather
                // than at the left.
                int rowStart = area.x() + (availW - (inRow * (gw + GAP) - GAP)) / 2;
                cards.add(new Rect(rowStart + c * (gw + GAP), top + r * (gh + TEXT_H + GAP), gw, gh));
            }
        }

        return new Layout(title, commandLabel, command, handLabel, hand, overlap, area,
                cards, plain, buttons, tabs, stack, stackRows, area);
    }

    /**
     * Zero without commanders; otherwise the commander strip or its label, whichever is wider,
     * plus 10 px; e.g. 2 commanders at cw 86: ccw 77, 2*81 - 4 = 158, total 168.
     */
    private static int commandWidth(Input in, int cw) {
        if (in.commandCount() == 0) return 0;
        int ccw = Math.round(cw * 0.9f);
        int cards = in.commandCount() * (ccw + GAP) - GAP;
        return Math.max(cards, in.commandLabelWidth()) + 10;
    }

    /**
     * n cards with one GAP between neighbours; an empty hand takes no width.
     */
    private static int handWidth(int n, int cw) {
        return n == 0 ? 0 : n * cw + (n - 1) * GAP;
    }

}
