/*
 * Checks what DuelLayout.compute returns on an 854 by 480 stage. A busy board must give separate
 * rects inside the stage, the card preview must take the side away from the pointer, and a long
 * hand, a wide row of pile tabs and a deep stack must overlap, wrap or cut short instead of
 * spilling out. Each case differs only in hand size, pile tab widths and stack entry count,
 * through the layout helper.
 */
package com.renbefen.mc.client.duel;

import com.renbefen.mc.client.duel.DuelLayout.Rect;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DuelLayoutTest {

    /**
     * The stage size behind every layout and bounds check here.
     */
    static final int W = 854, H = 480;

    /**
     * Holds every Input value fixed except the hand count, the pile tab widths and the stack entry
     * count, so the tests differ only in those three.
     */
    static DuelLayout.Layout layout(int hand, List<Integer> tabs, int stack) {
        return DuelLayout.compute(new DuelLayout.Input(W, H, hand, 1, 5, List.of(40, 60), 2, 60, 2, true,
                80, 60, 4, tabs, stack));
    }

    /**
     * Containment is inclusive: a rect may touch the outer edges. The failure message prints both
     * rects.
     */
    static void inside(Rect outer, Rect r) {
        assertTrue(r.x() >= outer.x() && r.y() >= outer.y() && r.right() <= outer.right() && r.bottom() <= outer.bottom(),
                r + " outside " + outer);
    }

    @Test
    void aBusyBoardGetsSeparateRectsInsideTheStage() {
        DuelLayout.Layout l = layout(7, List.of(50, 70), 3);
        // Gathers every placed rect except choiceArea, which holds the choices and would intersect
        // them, and the preview, which is computed separately.
        List<Rect> all = new ArrayList<>(List.of(l.title(), l.commandLabel(), l.handLabel(), l.stack()));
        all.addAll(l.command());
        all.addAll(l.hand());
        all.addAll(l.buttons());
        all.addAll(l.pileTabs());
        all.addAll(l.cardChoices());
        all.addAll(l.plainChoices());
        assertFalse(l.handOverlaps());
        // Seven hand cards as asked, five card choices, two plain choices, two buttons, and all
        // three stack entries as rows, since three fit.
        assertEquals(List.of(7, 5, 2, 2, 3), List.of(l.hand().size(), l.cardChoices().size(), l.plainChoices().size(),
                l.buttons().size(), l.stackRows()));
        Rect stage = new Rect(0, 0, W, H);
        // Each pair is compared once, with j starting after i, so every rect is checked against
        // the stage and against every other rect.
        for (int i = 0; i < all.size(); i++) {
            inside(stage, all.get(i));
            for (int j = i + 1; j < all.size(); j++)
                assertFalse(all.get(i).intersects(all.get(j)), all.get(i) + " overlaps " + all.get(j));
        }
        for (Rect r : l.cardChoices()) inside(l.choiceArea(), r);
        for (Rect r : l.plainChoices()) inside(l.choiceArea(), r);
        // Within the choice area, the card choices come before the plain choices, stacked
        // vertically.
        assertTrue(l.cardChoices().getFirst().bottom() <= l.plainChoices().getFirst().y());
    }

    @Test
    void thePreviewTakesTheSideAwayFromThePointerBelowTheTitle() {
        DuelLayout.Layout l = layout(3, List.of(), 0);
        // A pointer near the right edge (x = W - 10) puts the preview on the left margin; a
        // pointer at x = 10 puts it flush against the right margin.
        Rect left = l.preview(W, H, W - 10), right = l.preview(W, H, 10);
        assertEquals(DuelLayout.MARGIN, left.x());
        assertEquals(W - DuelLayout.MARGIN, right.right());
        assertTrue(left.y() >= l.title().bottom());
        inside(new Rect(0, 0, W, H), left);
        // The width follows from the height: height times ASPECT, rounded.
        assertEquals(Math.round(left.h() * DuelLayout.ASPECT), left.w());
    }

    @Test
    void aLongHandOverlapsWithinTheRowAndOverflowsWrapOrFold() {
        // Thirty cards, three 300-wide tabs and twenty stack entries are all more than one row or
        // column can hold.
        DuelLayout.Layout l = layout(30, List.of(300, 300, 300), 20);
        assertTrue(l.handOverlaps());
        // The cards overlap instead of running past the right margin, yet each still starts right
        // of the one before, so the hand keeps its order.
        assertTrue(l.hand().getLast().right() <= W - DuelLayout.MARGIN);
        assertTrue(l.hand().get(1).x() > l.hand().get(0).x());
        // The third tab no longer fits the row: it starts the next one.
        assertEquals(DuelLayout.MARGIN, l.pileTabs().get(2).x());
        assertTrue(l.pileTabs().get(2).y() > l.pileTabs().get(1).y());
        // Twenty stack entries don't fit the column: the panel shows what fits and a "more" footer.
        assertTrue(l.stackRows() < 20);
        // The panel height counts only the rows shown: header plus rows times row height plus the
        // "more" footer. It must also end above the hand label.
        assertEquals(DuelLayout.STACK_HEAD + l.stackRows() * DuelLayout.STACK_ROW + DuelLayout.STACK_MORE, l.stack().h());
        assertTrue(l.stack().bottom() <= l.handLabel().y());
    }
}
