/*
 * Drives a timed tour of the book from the client tick: the shared counters move from a waiting
 * phase, spread -1, into a loop that screenshots one spread every 10 ticks and stops the game
 * after the last.
 */
package com.renbefen.mc.client.guide;

import com.renbefen.mc.RenbefenMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Dev-only screenshot tour for the guide book, active only when the RENBEFEN_GUIDE_SHOTS
 * environment variable is set: cycle every spread, save a screenshot of each, then stop the game.
 */
public final class GuideShots {
    private GuideShots() {}

    private static int ticks, spread = -1, spreads;

    public static void init() {
        if (System.getenv("RENBEFEN_GUIDE_SHOTS") == null) return;
        NeoForge.EVENT_BUS.addListener(GuideShots::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (spread < 0) {
            // Once no overlay is shown and a screen has been open for 60 ticks, open the book.
            if (mc.gui.overlay() != null || mc.gui.screen() == null || ++ticks < 60) return;
            spread = 0;
            ticks = 0;
            GuideBookScreen.openAt(0);
            // If the opened screen is not a GuideBookScreen, spreads stays 0 and the first
            // screenshot ends the tour. Example: with 3 spreads, spreads 0, 1 and 2 are captured,
            // then the game stops.
            spreads = mc.gui.screen() instanceof GuideBookScreen book ? book.spreads() : 0;
            return;
        }
        if (++ticks < 10) return;
        ticks = 0;
        Screenshot.grab(mc, false);
        RenbefenMod.LOGGER.info("GuideShots: spread {} of {}", spread + 1, spreads);
        if (++spread >= spreads) {
            mc.stop();
            return;
        }
        if (mc.gui.screen() instanceof GuideBookScreen book) book.showSpread(spread);
    }
}
