/*
 * Holds the client's half of a duel in static state: the latest question from the server and the
 * latest card flash with its arrival time. Server payloads are handled on the client thread. An
 * Ask replaces the stored question, starts loading every shown card's picture, and opens or
 * updates a DuelScreen. A Close clears that question when the serials match, and a Flash feeds an
 * overlay layer drawn above all others. The open key re-opens the stored question, and answers and
 * suggestions go back to the server through answer and suggest.
 */
package com.renbefen.mc.client.duel;

import com.mojang.blaze3d.platform.InputConstants;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.net.DuelPayloads;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client side of the duel: the open key, the duel screen, outgoing
 * answers and the short card-flash overlay.
 */
public final class ClientDuel {
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("renbefen", "duel"));

    /**
     * Defaults to the G key; the hint messages show whatever key it is currently bound to.
     */
    static final KeyMapping OPEN = new KeyMapping("key.renbefen.duel", InputConstants.Type.KEYSYM,
            InputConstants.KEY_G, CATEGORY);

    /** The question we are answering - mirrored here so the key can
     *  re-open after the screen was dismissed. */
    private static DuelPayloads.Ask current;
    /** The last flashed card still on screen, if any. */
    private static DuelPayloads.Flash flash;
    /**
     * Wall-clock milliseconds when the current flash arrived; drawFlash measures the flash's age
     * from here.
     */
    private static long flashAt;
    /**
     * Total flash lifetime in milliseconds: the first 180 slide the card in and the last 400
     * darken it.
     */
    static final long FLASH_MS = 2_600;

    private ClientDuel() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(ClientDuel::onPayloads);
        modBus.addListener(ClientDuel::onKeys);
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAboveAll(
                Identifier.fromNamespaceAndPath("renbefen", "duel_flash"), (g, delta) -> {
            // suppressed while the duel screen is up
            Minecraft mc = Minecraft.getInstance();
            // This check runs every frame, so an unexpired flash shows again as soon as the duel
            // screen closes.
            if (!(mc.gui.screen() instanceof DuelScreen)) drawFlash(g, g.guiWidth(), g.guiHeight());
        }));
        NeoForge.EVENT_BUS.addListener(ClientDuel::onTick);
    }

    // NETWORKING

    private static void onPayloads(RegisterClientPayloadHandlersEvent event) {
        // enqueueWork moves each handler onto the client thread, where the static fields and the
        // current screen are read and changed.
        event.register(DuelPayloads.Ask.TYPE, (DuelPayloads.Ask ask, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> onAsk(ask)));
        event.register(DuelPayloads.Suggestions.TYPE, (DuelPayloads.Suggestions s, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> {
                    // hand the suggestions to the open duel screen, if any
                    Screen open = Minecraft.getInstance().gui.screen();
                    // Suggestions that arrive while no DuelScreen is open are dropped, not stored.
                    if (open instanceof DuelScreen d) d.suggestions(s.serial(), s.text(), s.names());
                }));
        event.register(DuelPayloads.Close.TYPE, (DuelPayloads.Close close, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> onClose(close.serial())));
        event.register(DuelPayloads.Flash.TYPE, (DuelPayloads.Flash f, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> {
                    // A new flash replaces any flash still showing and restarts its timer.
                    flash = f;
                    flashAt = System.currentTimeMillis();
                    // the picture may not be loaded yet: request it now
                    CardArt.request(f.card().stack());
                }));
    }

    private static void onKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
    }

    private static void onAsk(DuelPayloads.Ask ask) {
        DuelPayloads.Ask previous = current;
        current = ask;
        // every card the question shows - hand, command, options and
        // piles - starts loading its picture right away
        for (DuelPayloads.CardShown c : ask.hand()) CardArt.request(c.stack());
        for (DuelPayloads.CardShown c : ask.command()) CardArt.request(c.stack());
        for (DuelPayloads.OptionShown o : ask.options()) CardArt.request(o.card().stack());
        for (DuelPayloads.PileShown p : ask.piles())
            for (DuelPayloads.CardShown c : p.cards()) CardArt.request(c.stack());

        Minecraft mc = Minecraft.getInstance();
        // An open DuelScreen is reused; otherwise a new screen opens only when no screen at all is
        // up. Chat and every other screen get the overlay hint instead, so typing is never
        // interrupted.
        if (mc.gui.screen() instanceof DuelScreen screen) {
            screen.show(ask, previous); // keep the open screen, just show the new question
        } else if (!(mc.gui.screen() instanceof ChatScreen)
                && (mc.gui.screen() == null || mc.gui.screen() instanceof DuelScreen)) {
            mc.gui.setScreen(new DuelScreen(ask, previous));
        } else if (mc.player != null) {
            // another screen (or chat) is open - only hint at the key
            mc.player.sendOverlayMessage(Component.translatable("renbefen.duel.your_move",
                            OPEN.getTranslatedKeyMessage()).withStyle(ChatFormatting.GOLD));
        }
    }

    private static void onClose(int serial) {
        // Matching by serial keeps a late Close for an older question from clearing a newer one
        // that has already arrived.
        if (current != null && current.serial() == serial) current = null;
        Minecraft mc = Minecraft.getInstance();
        // The screen stays open and switches to waiting; only a screen showing that same serial is
        // affected.
        if (mc.gui.screen() instanceof DuelScreen screen && screen.serial() == serial) screen.waiting();
    }

    // INPUT

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Drains every press queued since the last tick, and presses made while any screen is open
        // do nothing. Re-opening passes no previous question.
        while (OPEN.consumeClick()) {
            if (mc.gui.screen() == null && current != null) mc.gui.setScreen(new DuelScreen(current, null));
            else if (mc.gui.screen() == null && mc.player != null) {
                mc.player.sendOverlayMessage(Component.translatable("renbefen.duel.nothing_to_answer")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    // OUTGOING

    static void answer(int serial, Prompt.Button button, List<Integer> chosen, String text) {
        // The button travels as its enum ordinal, so both sides must share Prompt.Button's
        // constant order. The chosen indices are copied into an immutable list, which rejects null
        // elements.
        ClientPacketDistributor.sendToServer(new DuelPayloads.Answer(serial, button.ordinal(), List.copyOf(chosen), text),
                new CustomPacketPayload[0]);
    }

    static void suggest(int serial, String text) {
        ClientPacketDistributor.sendToServer(new DuelPayloads.Suggest(serial, text), new CustomPacketPayload[0]);
    }

    /**
     * True from an Ask until the Close that carries the same serial.
     */
    static boolean open() {
        return current != null;
    }

    // STACK FLASH OVERLAY

    /** The caption and the card, shown at the right edge of the screen:
     *  it slides in, holds, and fades out before {@link #FLASH_MS}. */
    static void drawFlash(GuiGraphicsExtractor g, int width, int height) {
        DuelPayloads.Flash pending = flash;
        if (pending == null) return;
        long age = System.currentTimeMillis() - flashAt;
        // Expiry is only checked here, at draw time, so an old flash is cleared by the first frame
        // drawn after FLASH_MS.
        if (age > FLASH_MS) {
            flash = null;
            return;
        }
        // Card height is 38% of the screen height, kept within 60 to 200. For example, a height of
        // 270 gives 102.6, rounded to 103, and a width of round(103 * ASPECT) = 74.
        int h = Math.clamp(Math.round(height * 0.38f), 60, 200);
        int w = Math.round(h * CardArt.ASPECT);
        // slides in from off screen during the first 180 ms
        int slide = age < 180 ? Math.round((180 - age) / 180f * (w + 20)) : 0;
        // At age 90 ms with w = 74, the slide is round(90 / 180 * 94) = 47, so the card sits 47 px
        // right of its resting place; at rest, its right edge is 12 px from the screen edge.
        int x = width - w - 12 + slide;
        int y = (height - h) / 2;
        Font font = Minecraft.getInstance().font;
        float s = 0.75f;
        List<FormattedCharSequence> lines =
                font.split(Component.literal(pending.caption()), Math.round((w - 4) / s));
        // At most two caption lines are drawn, at 0.75 scale: two lines take round(15) + 3 = 18 px
        // above the card. The dark panel covers the caption and the card together.
        int captionH = Math.round(Math.min(2, lines.size()) * 10 * s) + 3;
        g.fill(x - 3, y - captionH - 3, x + w + 3, y + h + 3, 0xD8101010);
        g.pose().pushMatrix();
        g.pose().translate(x + 1, y - captionH);
        g.pose().scale(s, s);
        for (int i = 0; i < Math.min(2, lines.size()); i++) g.text(font, lines.get(i), 0, i * 10, 0xFFFFE9A8, true);
        g.pose().popMatrix();
        CardArt.drawOrStandIn(g, pending.card().stack(), pending.card().name(), pending.card().text(), x, y, w, h);
        if (age > FLASH_MS - 400) {
            // darken over the last 400 ms
            int a = Math.round((age - (FLASH_MS - 400)) / 400f * 208);
            // a rises from 0 at 2200 ms to 208 at 2600 ms; shifted into the alpha byte, it lays
            // translucent black over the whole panel.
            g.fill(x - 3, y - captionH - 3, x + w + 3, y + h + 3, a << 24);
        }
    }
}
