/*
 * Builds a replay as the server sends it (gzipped JSON with a header and an event list) and
 * delivers it through ReplayPayloads.Data. It then drives the ReplayScreen that opens with arrow,
 * Home, End and Space keys, timed playback by ticks, and a click on the progress bar. It also
 * covers the request path back to the calling screen, and replays that are empty or do not unpack.
 */
package com.renbefen.mc.client.replay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.replay.ReplayLog;
import com.renbefen.mc.net.ReplayPayloads;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

class ClientReplayTest {

    /** A kept duel, gzipped as the server sends it: Alice (this seat) wins on turn 1. */
    static byte[] replay() throws IOException {
        // Seat 0 is Alice, the viewer. The events are turn 1 for seat 0, the Mage at 17 life,
        // Alice at 18, and a finish won by seat 0 on life in turn 1.
        JsonObject file = JsonParser.parseString("{\"header\":{\"title\":\"Me vs Mage\",\"seat\":0,\"seats\":[\"Alice\",\"Mage\"]}}")
                .getAsJsonObject();
        JsonArray events = new JsonArray();
        for (JsonObject e : List.of(ReplayLog.turn(1, 0), ReplayLog.life(1, 17), ReplayLog.life(0, 18),
                ReplayLog.finished(new DuelEngine.Result(0, "life", 1)))) events.add(e);
        file.add("events", events);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream in try-with-resources writes its trailer before the bytes are
        // taken.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(file.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static String shown() {
        // The "|" separator lets a check demand that two drawn lines are adjacent.
        return String.join("|", draw(0, 0));
    }

    static void key(int key) {
        Minecraft.getInstance().gui.screen().keyPressed(new KeyEvent(key, 0, 0));
    }

    @Test
    void aRequestedReplayOpensAndStepsBothWaysThenReturns() throws IOException {
        Minecraft mc = fresh();
        ChatScreen from = new ChatScreen();
        int mark = mark();
        // request sends the Request; the screen passed here is restored when the replay is closed.
        ClientReplay.request("r1", from);
        assertEquals(List.of(new ReplayPayloads.Request("r1")), sentSince(mark));
        HOST.deliver(new ReplayPayloads.Data("r1", replay()));
        assertInstanceOf(ReplayScreen.class, mc.gui.screen());
        // Before any event, life totals show as "?".
        assertTrue(shown().contains("Before the first turn|Alice: ? life"));
        // Right (262) steps one event at a time: after two steps, turn 1 and the Mage's 17 are
        // shown, with no result yet.
        key(262);
        key(262);
        String mid = shown();
        assertTrue(mid.contains("Turn 1 (Alice)") && mid.contains("Mage: 17 life") && !mid.contains("won"));
        // End (269) jumps to the finish; Left (263) steps back, undoing the win; Home (268)
        // returns to the start; Escape (256) closes.
        key(269);
        assertTrue(shown().contains("You won"));
        key(263);
        assertTrue(shown().contains("Alice: 18 life") && !shown().contains("You won"));
        key(268);
        assertTrue(shown().contains("Alice: ? life"));
        key(256);
        assertSame(from, mc.gui.screen());
    }

    @Test
    void playbackRunsToTheEndAndSpaceThereStartsOver() throws IOException {
        Minecraft mc = fresh();
        HOST.deliver(new ReplayPayloads.Data("r1", replay()));
        var screen = mc.gui.screen();
        for (int i = 0; i < 5; i++) screen.tick();          // 4 events a second: one event
        assertTrue(shown().contains("Turn 1") && shown().contains("Mage: ? life"));
        // Twenty more ticks are enough to play all four events, and playback stops at the end.
        for (int i = 0; i < 20; i++) screen.tick();
        assertTrue(shown().contains("You won"));
        // Space (32) at the end starts over from before the first turn.
        key(32);
        assertTrue(shown().contains("Before the first turn"));
        // A click at the right end of the progress bar scrubs to the end.
        screen.mouseClicked(new MouseButtonEvent(screen.width - 8, screen.height - 29, 0), false);
        assertTrue(shown().contains("You won"));
    }

    @Test
    void aMissingOrTornReplayOpensNothing() {
        Minecraft mc = fresh();
        mc.player = HOST.join();
        // Empty data opens no screen and posts the missing key as an overlay message.
        HOST.deliver(new ReplayPayloads.Data("gone", new byte[0]));
        assertEquals("renbefen.replay.missing", mc.player.overlayMessages().getLast().getString());
        // Bytes that do not unpack into a replay open nothing.
        HOST.deliver(new ReplayPayloads.Data("torn", new byte[] { 31, -117, 8, 0 }));
        assertNull(mc.gui.screen());
    }
}
