/*
 * Fetches a replay from the server and opens it in the viewer. request remembers the screen to
 * return to in a static field and sends a request payload. The handler registered by init moves
 * each reply onto the client thread and into arrived, which unzips the bytes, parses them as UTF-8
 * JSON and opens ReplayScreen with the remembered screen.
 */
package com.renbefen.mc.client.replay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.net.ReplayPayloads;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/** Asks the server for a replay and opens it. */
public final class ClientReplay {

    /**
     * Set by request and read by arrived when the reply lands; a later request overwrites it, so
     * the viewer returns to the most recent caller's screen.
     */
    private static @Nullable Screen returnTo;

    private ClientReplay() {
    }

    public static void init(IEventBus modBus) {
        // The handler goes through enqueueWork so that arrived, which swaps screens, runs on the
        // client thread rather than the network thread.
        modBus.addListener((RegisterClientPayloadHandlersEvent e) -> e.register(
                ReplayPayloads.Data.TYPE,
                (p, ctx) -> ctx.enqueueWork(() -> arrived(p.id(), p.gz()))));
    }

    /** Fetches a replay and opens the viewer, returning to the given screen. */
    public static void request(String id, @Nullable Screen from) {
        returnTo = from;
        ClientPacketDistributor.sendToServer(new ReplayPayloads.Request(id));
    }

    static void arrived(String id, byte[] gz) {
        Minecraft mc = Minecraft.getInstance();
        // An empty payload is the no-replay reply: show the missing message as an overlay if a
        // player exists, and keep the current screen.
        if (gz.length == 0) {
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.translatable("renbefen.replay.missing"));
            }
            return;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            JsonObject file = JsonParser
                    .parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            mc.gui.setScreen(new ReplayScreen(file, returnTo));
        } catch (Exception e) {
            RenbefenMod.LOGGER.warn("Couldn't open replay {}: {}", id, e.toString());
        }
    }
}
