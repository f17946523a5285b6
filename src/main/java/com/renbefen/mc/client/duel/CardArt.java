/*
 * Routes every card picture request and draw through one lazily found CardArtBackend, while face
 * handling goes straight to MTGBridge. Callers first request a stack so its picture can start
 * loading, then call draw or drawOrStandIn each frame. When the backend declines, drawOrStandIn
 * paints a framed panel with the wrapped name and, optionally, the rules text. It uses a smaller
 * font scale on narrow cards and stops adding lines once they would pass the frame.
 */
package com.renbefen.mc.client.duel;

import com.renbefen.mc.api.MTGBridge;

import java.util.List;
import java.util.ServiceLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The seam between card pictures and the client: the duel view draws
 * cards through here, and the actual drawing is delegated to a
 * {@link CardArtBackend} found through {@link java.util.ServiceLoader}.
 * A missing backend is an error, raised on first use.
 */
public final class CardArt {

    /** Aspect of a rendered card in the duel view, or of anything stood
     *  in its place: width = height * this. */
    static final float ASPECT = 0.71590906f;

    /**
     * Cached after the first lookup; volatile so that a backend stored by one thread is seen by
     * the others.
     */
    private static volatile CardArtBackend backend;

    private CardArt() {}

    private static CardArtBackend backend() {
        CardArtBackend b = backend;
        // Concurrent first calls may each run the lookup and store their own result; later calls
        // read whichever was stored last.
        if (b == null) {
            // The first registered provider is used; none at all is an error
            b = ServiceLoader.load(CardArtBackend.class, CardArt.class.getClassLoader())
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("no card art backend: "
                            + "META-INF/services/" + CardArtBackend.class.getName()));
            backend = b;
        }
        return b;
    }

    /** Hands the backend the renderer registration event, so it can
     *  register any entity renderers it needs. */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        backend().registerRenderers(event);
    }

    // THE WIRE

    /** How many faces the card has - at least 1. */
    static int faces(ItemStack stack) {
        // A null or empty stack counts as one face, and so does a bridge count of 0 or less.
        return stack == null || stack.isEmpty() ? 1 : Math.max(1, MTGBridge.faceCount(stack));
    }

    /** The stack displaying one of the card's faces.
     *  @param face 0 (front) ... {@link #faces} - 1 (back) */
    static ItemStack withFace(ItemStack stack, int face) {
        return MTGBridge.withFace(stack, face);
    }

    /** Asks the backend to start loading a card's picture; empty stacks are ignored. */
    static void request(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        backend().request(stack);
    }

    /**
     * Paints the card scaled into {@code w x h};
     * {@code false} if the stack is empty or the backend declines.
     */
    static boolean draw(GuiGraphicsExtractor g, ItemStack stack, int x, int y, int w, int h) {
        if (stack == null || stack.isEmpty()) return false;
        return backend().draw(g, stack, x, y, w, h);
    }

    /** Draws a card's picture, or - where the backend does not draw it -
     *  a framed stand-in showing the card's name. */
    static void drawOrStandIn(GuiGraphicsExtractor g, ItemStack stack, String name, int x, int y, int w, int h) {
        drawOrStandIn(g, stack, name, "", x, y, w, h);
    }

    /** As drawOrStandIn, but a stand-in also shows the card's rules
     *  text beneath the name, as far as it fits. */
    static void drawOrStandIn(GuiGraphicsExtractor g, ItemStack stack, String name, String text,
                              int x, int y, int w, int h) {
        if (draw(g, stack, x, y, w, h)) return;
        g.fill(x, y, x + w, y + h, 0xFF2A2420);
        g.outline(x, y, w, h, 0xFF8A7A5A);
        g.outline(x + 2, y + 2, w - 4, h - 4, 0xFF5A4A34);
        Font font = Minecraft.getInstance().font;
        // small cards get a smaller name
        float s = w < 70 ? 0.5f : 0.75f;
        // The wrap width is measured before scaling, so it is the inner width divided by the scale
        // and never below 10: w = 60 gives s = 0.5 and a wrap of 104.
        List<FormattedCharSequence> lines =
                font.split(Component.literal(name == null ? "?" : name),
                        Math.max(10, Math.round((w - 8) / s)));
        g.pose().pushMatrix();
        g.pose().translate(x + 4, y + 5);
        g.pose().scale(s, s);
        int ty = 0;
        // With h = 40 and s = 0.5, a line at ty = 60 ends at 5 + 69 * 0.5 = 39.5 and is drawn,
        // while one at ty = 70 would reach 44.5, so seven name lines fit.
        for (FormattedCharSequence line : lines) {
            if (5 + (ty + 9) * s > h) break; // no room for another line
            g.text(font, line, 0, ty, 0xFFEFE6D0, false);
            ty += 10;
        }
        g.pose().popMatrix();
        // The rules text, smaller still, wrapped per paragraph below a rule.
        if (text != null && !text.isBlank()) {
            float t = s * 0.8f;
            // The rules block starts below the drawn name lines, since ty grows by ten per drawn
            // line and is scaled by s. A 5 px top margin and a 3 px gap are added, and the
            // one-pixel rule sits two pixels above that.
            int top = y + 5 + Math.round(ty * s) + 3;
            g.fill(x + 3, top - 2, x + w - 3, top - 1, 0xFF5A4A34);
            g.pose().pushMatrix();
            g.pose().translate(x + 4, top);
            g.pose().scale(t, t);
            int ly = 0;
            int wrap = Math.max(10, Math.round((w - 8) / t));
            // Each paragraph wraps on its own. Once one line overflows, every later paragraph
            // fails the same test on its first line, because ly no longer grows. Only the very
            // first line of the whole text gets the distinct colour.
            for (String para : text.split("\n")) {
                for (FormattedCharSequence line : font.split(Component.literal(para), wrap)) {
                    // stop before running past the bottom of the frame
                    if (top - y + (ly + 9) * t > h - 3) break;
                    g.text(font, line, 0, ly, ly == 0 ? 0xFFD8C8A0 : 0xFFC8C0B0, false);
                    ly += 10;
                }
            }
            g.pose().popMatrix();
        }
    }
}
