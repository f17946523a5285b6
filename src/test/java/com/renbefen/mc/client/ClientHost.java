package com.renbefen.mc.client;

import com.renbefen.host.ModHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Does the client host's part for the tests: the mod started (ModHost) with the client's
 * registration events fired once on its bus, payloads from the server handed to their client
 * handlers, a connection to a server, and a drawing target that keeps the text drawn on it.
 */
public final class ClientHost {
    public static final ModHost HOST = ModHost.get();
    private static final RegisterClientPayloadHandlersEvent PAYLOADS = post(new RegisterClientPayloadHandlersEvent());
    public static final RegisterGuiLayersEvent LAYERS = post(new RegisterGuiLayersEvent());
    public static final EntityRenderersEvent.RegisterRenderers RENDERERS = post(new EntityRenderersEvent.RegisterRenderers());

    private ClientHost() {}

    private static <E extends Event> E post(E event) {
        HOST.modBus.post(event);
        return event;
    }

    /** The client as it stands on the title screen: no screen, player, level or connection. */
    public static Minecraft fresh() {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(null);
        mc.player = null;
        mc.level = null;
        mc.hitResult = null;
        connect((ClientPacketListener) null);
        return mc;
    }

    /** Joins a server that offers these channels. */
    public static void connect(CustomPacketPayload.Type<?>... channels) {
        connect(new ClientPacketListener(java.util.Set.of(channels)));
    }

    private static void connect(ClientPacketListener connection) {
        try {
            var f = Minecraft.class.getDeclaredField("connection");
            f.setAccessible(true);
            f.set(Minecraft.getInstance(), connection);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands a payload from the server to its client handler; the handler's work runs at once. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload) {
        var handler = (BiConsumer<T, IPayloadContext>) PAYLOADS.handlers.get(payload.type());
        handler.accept(payload, new IPayloadContext() {
            @Override public Player player() { return Minecraft.getInstance().player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }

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
