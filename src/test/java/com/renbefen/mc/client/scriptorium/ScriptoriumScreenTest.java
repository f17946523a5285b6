/*
 * Drives the scriptorium screen through the test host: a delivered server `State` opens the
 * screen, clicks at fixed pixel spots pick tabs and list rows, and the `Act` payloads sent back
 * are compared with `sentSince(mark)`. `mark()` is taken before the clicks under test, so only the
 * actions they cause are counted. Delivering a state for the same bench keeps the open screen,
 * while a state for another position replaces it.
 */
package com.renbefen.mc.client.scriptorium;

import com.renbefen.mc.net.ScriptoriumPayloads;
import org.junit.jupiter.api.Test;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

class ScriptoriumScreenTest {

    static final BlockPos BENCH = new BlockPos(1, 2, 3);

    /** The bench's read as the server sends it, for the bench at x. */
    static ScriptoriumPayloads.State state(int x) {
        // Cards sit in slots 4, 5 and 6 (slot 5 is mythic and slot 6 is a duel copy), and the
        // forge list has slot 7 not ok and slot 8 ok. Only x varies, so `state(1)` matches `BENCH`
        // at (1, 2, 3) and `state(9)` names another bench.
        return new ScriptoriumPayloads.State("{\"x\":" + x + ",\"y\":2,\"z\":3,\"dust\":{\"W\":3},\"paper\":2,\"cards\":["
                + "{\"slot\":4,\"name\":\"Bear\",\"count\":1,\"rarity\":\"common\",\"dust\":{\"G\":1}},"
                + "{\"slot\":5,\"name\":\"Dragon\",\"count\":1,\"rarity\":\"mythic\",\"dust\":{\"R\":5}},"
                + "{\"slot\":6,\"name\":\"Copy\",\"count\":1,\"rarity\":\"common\",\"dust\":{\"W\":1},\"copy\":true}],"
                + "\"collection\":{\"size\":10,\"found\":1,\"cards\":[{\"name\":\"Lightning Bolt\",\"cost\":{\"R\":2}}]},"
                + "\"forge\":[{\"slot\":7,\"name\":\"Axe\",\"count\":1,\"ok\":false},{\"slot\":8,\"name\":\"Sword\",\"count\":1,\"ok\":true}]}");
    }

    /**
     * Sends a primary-button click, button 0, to whatever screen is open at that moment.
     */
    static void click(double x, double y) {
        Minecraft.getInstance().gui.screen().mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    /** The panel is 324 x 214, centred at the top of the 427 x 240 window; tabs are 78 apart. */
    static void tab(int page) {
        // The panel's left edge is (427 - 324) / 2, which integer division makes 51. With the
        // 8-pixel inset, tab 1 is clicked at x 51 + 8 + 78 + 30 = 167, y 39.
        click(51 + 8 + 78 * page + 30, 39);
    }

    /** Row {@code i} of the list: 18 high from y 54, 13 high from y 72 on the reprint page. */
    static void row(int i) {
        // For example, row(2) clicks y 54 + 36 + 9 = 99, the middle of the third 18-high row. The
        // reprint page's 13-high rows are clicked directly instead.
        click(80, 54 + 18 * i + 9);
    }

    static ScriptoriumPayloads.Act act(String action, String arg, String query) {
        return new ScriptoriumPayloads.Act(action, arg, query, BENCH);
    }

    @Test
    void shreddingAskedCardsSendsTheirSlotAndRareOnesWantASecondClick() {
        Minecraft mc = fresh();
        HOST.deliver(state(1));
        var screen = assertInstanceOf(ScriptoriumScreen.class, mc.gui.screen());
        tab(0);
        int mark = mark();
        row(0);
        // Row 1 is the mythic Dragon, so this first click sends nothing; only the shred of slot 4
        // is expected so far.
        row(1);
        assertEquals(List.of(act("shred", "4", "")), sentSince(mark));
        // The second click on the Dragon sends its shred for slot 5.
        row(1);
        row(2);                          // a duel copy never shreds
        // Re-delivering the same bench's state must leave the same screen instance open.
        HOST.deliver(state(1));
        assertSame(screen, mc.gui.screen());
        assertEquals(List.of(act("shred", "4", ""), act("shred", "5", "")), sentSince(mark));
        // x 9 names a different bench, so the screen is replaced.
        HOST.deliver(state(9));
        assertNotSame(screen, mc.gui.screen());
    }

    @Test
    void theOtherPagesTransmuteForgeAndSearchAfterAPause() {
        Minecraft mc = fresh();
        HOST.deliver(state(1));
        var screen = mc.gui.screen();
        int mark = mark();
        tab(1);
        // Row 2 on the transmute page is expected to send transmute with argument "B".
        row(2);
        tab(3);
        row(0);                          // not forgeable
        row(1);
        // Two clicks on the forgeable Sword yield a single forge act for slot 8 in the expected
        // list.
        row(1);
        tab(2);
        click(80, 59);                   // into the search box
        for (char c : "bolt".toCharArray()) screen.charTyped(new CharacterEvent(c, 0));
        // Five ticks after typing are not enough to send the search; the ten more below, fifteen
        // in all, are.
        for (int i = 0; i < 5; i++) screen.tick();
        assertEquals(2, sentSince(mark).size());      // no search yet
        for (int i = 0; i < 10; i++) screen.tick();
        // Reprint rows are 13 high from y 72, so y 78 hits row 0, the collection's Lightning Bolt.
        // The act carries the card name and the current query.
        click(80, 72 + 6);
        assertEquals(List.of(act("transmute", "B", ""), act("forge", "8", ""), act("search", "", "bolt"),
                act("reprint", "Lightning Bolt", "bolt")), sentSince(mark));
    }
}
