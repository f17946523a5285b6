/*
 * Shows the player's compleation on the HUD, using values the server pushes in a payload. The
 * payload handler copies level and flag into static fields on the main thread. A GUI layer
 * registered above all others reads them each frame to draw a label and a quartered gauge at the
 * top-left. Nothing is drawn until the server reports a level above zero or a compleated player.
 */
package com.renbefen.mc.client.planes;

import com.renbefen.mc.net.CompleationPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A gauge on the top-left of the player's compleation level, with a percentage label. Once the
 * player is compleated the label turns red and switches to its barred text.
 */
public final class CompleationHud {

    /**
     * Gauge size in GUI pixels.
     */
    private static final int WIDTH = 82;
    private static final int HEIGHT = 5;

    /**
     * ARGB colours; EDGE has alpha 0xC0, so the border is partly see-through.
     */
    private static final int PORCELAIN = 0xFFE8E2D6;
    private static final int FLESH = 0xFFB3122B;
    private static final int OIL = 0xFF231A1C;
    private static final int EDGE = 0xC0000000;
    private static final int BARRED = 0xFFE04848;

    /**
     * Last values from the server; level is read as a fraction, 1 being full, and clamped only for
     * the bar, not for the label.
     */
    private static float level;
    private static boolean compleated;

    private CompleationHud() {}

    public static void init(final IEventBus modBus) {
        modBus.addListener((final RegisterClientPayloadHandlersEvent event) -> {
            // enqueueWork moves the update onto the main thread, where draw reads the fields.
            event.register(CompleationPayload.TYPE, (final CompleationPayload payload, final IPayloadContext ctx) ->
                    ctx.enqueueWork(() -> {
                        level = payload.level();
                        compleated = payload.compleated();
                    }));
        });
        modBus.addListener((final RegisterGuiLayersEvent event) ->
                event.registerAboveAll(
                        Identifier.fromNamespaceAndPath("renbefen", "compleation"),
                        (g, delta) -> draw(g)));
    }

    private static void draw(final GuiGraphicsExtractor g) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden()) return;
        // Stays hidden at zero unless compleated, so a compleated player at zero still sees the
        // barred label.
        if (level <= 0.0F && !compleated) return;

        // The small epsilon absorbs float error just below a whole percent so it does not floor
        // one lower.
        final int percent = (int) Math.floor(level * 100.0F + 1.0E-6);
        final int x = 6;
        final int y = 6;

        final Component text = compleated
                ? Component.translatable("renbefen.compleation.hud_barred", percent + "%")
                : Component.translatable("renbefen.compleation.hud", percent + "%");
        g.text(mc.font, text, x, y, compleated ? BARRED : PORCELAIN, true);

        // The bar sits 11 pixels below the top of the label text.
        final int by = y + 11;
        // Example: level 0.5 gives round(82 × 0.5) = 41 filled pixels.
        final int filled = Math.round(WIDTH * Math.clamp(level, 0.0F, 1.0F));
        // Drawn in order border, dark background, fill, so each layer covers the one before.
        g.fill(x - 1, by - 1, x + WIDTH + 1, by + HEIGHT + 1, EDGE);
        g.fill(x, by, x + WIDTH, by + HEIGHT, OIL);
        g.fill(x, by, x + filled, by + HEIGHT, FLESH);
        // Quarter ticks at round(20.5) = 21, 41 and round(61.5) = 62 pixels in, drawn last to show
        // over the fill.
        for (int q = 1; q < 4; q++) {
            final int nx = x + Math.round(WIDTH * q / 4.0F);
            g.fill(nx, by, nx + 1, by + HEIGHT, PORCELAIN);
        }
    }
}
