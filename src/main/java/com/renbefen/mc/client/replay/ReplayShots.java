/*
 * When the RENBEFEN_REPLAY_SHOT environment variable is set, waits for the client to finish
 * loading and opens the replay file it names, gunzipped when the name ends in .gz. Screenshots are
 * saved at one third, two thirds and the end of the event list, and then the client stops. All
 * state lives in static fields advanced by a client tick listener: shot switches between opening
 * and shooting, and ticks counts toward the next step.
 */
package com.renbefen.mc.client.replay;

import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Opens the saved replay named by RENBEFEN_REPLAY_SHOT, takes three screenshots at a
 * steady beat, and quits.
 */
public final class ReplayShots {

    /** Ticks to wait before opening the replay. */
    private static final int OPENS = 60;
    /** Ticks between shots (~5s). */
    private static final int BEAT = 100;

    /**
     * Counts ticks toward OPENS, then toward each BEAT; reset to 0 whenever the phase or shot
     * changes.
     */
    private static int ticks;
    /** -1 while opening, then the number of shots taken. */
    private static int shot = -1;
    private static ReplayScreen screen;

    private ReplayShots() {
    }

    public static void init() {
        // Without the variable no listener is added and nothing here runs.
        if (System.getenv("RENBEFEN_REPLAY_SHOT") != null) {
            NeoForge.EVENT_BUS.addListener(ReplayShots::tick);
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (shot < 0) {
            // Wait until loading is done and a screen is up.
            if (mc.gui.overlay() != null || mc.gui.screen() == null) {
                return;
            }
            // Only ticks with no overlay and an open screen count, so the 60 ticks start once
            // loading is over.
            if (++ticks < OPENS) {
                return;
            }
            try {
                Path file = Path.of(System.getenv("RENBEFEN_REPLAY_SHOT"));
                byte[] bytes = Files.readAllBytes(file);
                String json;
                if (file.toString().endsWith(".gz")) {
                    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                        json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                } else {
                    json = new String(bytes, StandardCharsets.UTF_8);
                }
                screen = new ReplayScreen(JsonParser.parseString(json).getAsJsonObject(), null);
                mc.gui.setScreen(screen);
                // The first shot is a third of the way in.
                screen.pauseAt(1f / 3);
            } catch (Exception e) {
                // Any read, unzip or parse failure stops the client, since no shots can follow.
                RenbefenMod.LOGGER.warn("ReplayShots: couldn't open the replay: {}", e.toString());
                mc.stop();
                return;
            }
            shot = 0;
            ticks = 0;
            return;
        }

        if (++ticks < BEAT) {
            return;
        }
        ticks = 0;
        // Each beat saves the current frame before moving the replay on.
        Screenshot.grab(mc, false);
        RenbefenMod.LOGGER.info("ReplayShots: shot {}", shot + 1);
        if (++shot >= 3) {
            mc.stop();
            return;
        }
        // After shot 1 the replay jumps to two thirds and after shot 2 to the end; pausing holds
        // that frame until the next beat.
        screen.pauseAt(shot == 1 ? 2f / 3 : 1f);
    }
}
