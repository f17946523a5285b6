package com.renbefen.mc.client;

import com.renbefen.host.ModHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * What the client tests look at, on the started mod (ModHost): the payloads the client sent, the
 * text a frame of the open screen draws, and where a slot of the open container screen lies.
 */
public final class ClientView {
    public static final ModHost HOST = ModHost.get();

    private ClientView() {}

    /** How many payloads the client has sent so far. */
    public static int mark() {
        return ClientPacketDistributor.sent().size();
    }

    /** The payloads sent to the server since {@code mark}. */
    public static List<CustomPacketPayload> sentSince(int mark) {
        List<CustomPacketPayload> all = ClientPacketDistributor.sent();
        return all.subList(mark, all.size());
    }

    /** Draws a frame of the open screen and returns the text drawn. */
    public static List<String> draw(int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        Drawn g = new Drawn(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        mc.gui.screen().extractRenderState(g, mouseX, mouseY, 0);
        return g.text;
    }

    /** Where a slot of the open container screen lies, in the GUI pixels the host's pointer takes: x, y. */
    public static int[] slot(int index) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.getInstance().gui.screen();
        Slot slot = screen.getMenu().slots.get(index);
        return new int[] {screen.getGuiLeft() + slot.x, screen.getGuiTop() + slot.y};
    }

    /** Clicks a slot of the open container screen with the left button. */
    public static void clickSlot(int index) {
        HOST.click(slot(index)[0], slot(index)[1], 0);
    }

    /** A drawing target that keeps each piece of text drawn on it. */
    public static final class Drawn extends GuiGraphicsExtractor {
        public final List<String> text = new ArrayList<>();

        public Drawn(int width, int height) { super(width, height); }

        private static String plain(FormattedCharSequence s) {
            StringBuilder b = new StringBuilder();
            s.accept((i, style, cp) -> b.appendCodePoint(cp) != null);
            return b.toString();
        }

        @Override public void text(Font font, String s, int x, int y, int color, boolean shadow) { text.add(s); }
        @Override public void text(Font font, Component s, int x, int y, int color, boolean shadow) { text.add(s.getString()); }
        @Override public void text(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) { text.add(plain(s)); }
        @Override public void centeredText(Font font, String s, int x, int y, int color) { text.add(s); }
        @Override public void centeredText(Font font, Component s, int x, int y, int color) { text.add(s.getString()); }
        @Override public void centeredText(Font font, FormattedCharSequence s, int x, int y, int color) { text.add(plain(s)); }
    }
}
