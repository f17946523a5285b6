/*
 * Delivers JournalPayloads.State JSON through the host and checks the JournalScreen that opens.
 * Fields show as translation keys with their arguments. Open planes are bulleted when few and
 * comma-joined when nine. A malformed payload is ignored, and a new state replaces only a journal,
 * never another screen.
 */
package com.renbefen.mc.client.journal;

import com.renbefen.mc.net.JournalPayloads;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

class JournalScreenTest {

    /** The text of both pages, wrapped lines joined, spaces left out (a wrap drops the space it breaks at). */
    static String shown() {
        return String.join("", draw(0, 0)).replace(" ", "");
    }

    @Test
    void theJournalPayloadOpensBothPages() {
        Minecraft mc = fresh();
        // progress 9 exceeds count 4, and the page shows progress[4, 4], so progress is capped at
        // the count.
        HOST.deliver(new JournalPayloads.State("""
                {"plane":"renbefen:innistrad","mission":{"kind":"trial","n":2,"of":5,"title":"Moonlit hunt",
                 "text":"Slay three ghouls.","count":4,"progress":9},
                 "campaign":{"stage":1,"stages":3,"current":"renbefen:innistrad","trials_done":2,"trials":5},
                 "open":["renbefen:ixalan","renbefen:theros"],"spark":true,"closed":["renbefen:kamigawa"],"conquered":[]}"""));
        assertInstanceOf(JournalScreen.class, mc.gui.screen());
        String page = shown();
        // Each expected line loses its spaces too, to compare against shown().
        for (String line : new String[] { "renbefen.journal.here[renbefen:innistrad]", "renbefen.journal.trial[2, 5]",
                "Moonlit hunt", "Slay three ghouls.", "renbefen.journal.progress[4, 4]", "renbefen.journal.campaign[1, 3]",
                "renbefen.journal.campaign_now[renbefen:innistrad, 2, 5]", "• renbefen:ixalan", "• renbefen:theros",
                "renbefen.journal.closed[renbefen:kamigawa]", "renbefen.journal.planeswalk" })
            assertTrue(page.contains(line.replace(" ", "")), line);
        // spark is true, so no no_spark line; conquered is empty, so no conquered line.
        assertFalse(page.contains("no_spark") || page.contains("conquered"));
    }

    @Test
    void longListsJoinAndOnlyAJournalGivesWayToANewState() {
        Minecraft mc = fresh();
        // Nine open planes with no current plane and no spark: the page shows nowhere, no_spark
        // and a comma-joined list with no bullets.
        HOST.deliver(new JournalPayloads.State("{\"open\":[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\",\"i\"]}"));
        var first = mc.gui.screen();
        String page = shown();
        assertTrue(page.contains("renbefen.journal.nowhere"));
        assertTrue(page.contains("a,b,c,d,e,f,g,h,i"));
        assertFalse(page.contains("•"));
        assertTrue(page.contains("renbefen.journal.no_spark"));
        HOST.deliver(new JournalPayloads.State("{torn"));
        // A malformed state leaves the open journal in place.
        assertSame(first, mc.gui.screen());
        HOST.deliver(new JournalPayloads.State("{\"spark\":true}"));
        // A valid state replaces an open journal with a new screen instance.
        assertNotSame(first, mc.gui.screen());
        ChatScreen chat = new ChatScreen();
        mc.gui.setScreen(chat);
        HOST.deliver(new JournalPayloads.State("{\"spark\":true}"));
        // With another screen open, a new state does not replace it.
        assertSame(chat, mc.gui.screen());
    }
}
