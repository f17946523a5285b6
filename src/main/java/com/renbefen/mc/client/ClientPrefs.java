/*
 * Ties part of the client config to the server and to what the client renders. It sends the server
 * three preference values over PrefsPayload whenever the client config reloads or the player logs
 * in, but only if the server registered that channel. On every tenth client tick it scans rendered
 * text displays. When the matching toggle is off, it swaps marked badge or label text for its
 * number sibling, and it puts the saved text back once the toggle is on again. The saved texts
 * live in one map keyed by entity id, which is cleared on logout.
 */
package com.renbefen.mc.client;

import com.renbefen.mc.RenbefenClientConfig;
import com.renbefen.mc.net.PrefsPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client preferences that live in the config file yet must reach the
 * server: they are echoed over {@link PrefsPayload} whenever the client
 * config reloads or we log in.
 *
 * The toggles {@code floatingText} and {@code cardNameLabels} are
 * render-side: rather than honouring them inside every label renderer,
 * we hide the unwanted {@link Display.TextDisplay} text displays by
 * swapping their text for the plain stack number, and restore them when
 * the toggle flips back on.
 */
public final class ClientPrefs {
    private ClientPrefs() {}

    /**
     * Maps an entity id to the full text its display showed before the swap. An entry exists only
     * while that display is hidden, and the stored text still carries the badge or label mark that
     * decides when to restore it.
     */
    private static final Map<Integer, Component> HIDDEN = new HashMap<>();
    private static int ticks;

    // LIFECYCLE

    public static void init(IEventBus modBus) {
        // A config write is client-authored, but it must still reach the
        // server - echo the new choices immediately.
        modBus.addListener((ModConfigEvent.Reloading e) -> {
            // The spec is compared by identity, so reloads of any other config spec never trigger
            // a send.
            if (e.getConfig().getSpec() == RenbefenClientConfig.SPEC) {
                send();
            }
        });
        // Inform the server of our choices on join.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> send());
        // Forget the world's labels when we leave it.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> HIDDEN.clear());
        // Re-apply the toggles a few times a second - covers label entities
        // streamed in after a toggle flipped.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            // Runs the label scan on every tenth tick, for example at ticks 10, 20 and 30.
            if (++ticks % 10 == 0) labels();
        });
    }

    // SEND

    static void send() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Nothing is sent without a connection or when the server never registered the
        // PrefsPayload channel; the next login or reload tries again.
        if (connection == null || !connection.hasChannel(PrefsPayload.TYPE)) return; // not a Renbefen server
        // The table effects choice travels as its enum ordinal, so the server must read the same
        // constant order, and reordering that enum changes the value sent.
        ClientPacketDistributor.sendToServer(new PrefsPayload(
                RenbefenClientConfig.TABLE_EFFECTS.get().ordinal(),
                RenbefenClientConfig.PLANE_HINTS.get(),
                RenbefenClientConfig.MATCH_RECORDS.get()), new CustomPacketPayload[0]);
    }

    // LABEL VISIBILITY

    /** Hides/restores the mod's {@link Display.TextDisplay}s by the insertion mark on their text. */
    private static void labels() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        boolean badges = RenbefenClientConfig.FLOATING_TEXT.get();
        boolean names = RenbefenClientConfig.CARD_NAME_LABELS.get();
        // With both toggles on and nothing stored, the scan could neither hide nor restore
        // anything, so it is skipped.
        if (badges && names && HIDDEN.isEmpty()) return; // nothing to hide or restore
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof Display.TextDisplay td)) continue;
            Component text = td.getText();
            String mark = text.getStyle().getInsertion();
            // Badge text hides when floating text is off and label text hides when card name
            // labels are off; text with any other mark never hides.
            boolean hide = "renbefen:badge".equals(mark) ? !badges
                    : "renbefen:label".equals(mark) && !names;
            if (hide) {
                // A display that is already hidden shows unmarked number text, so it never reaches
                // this branch again and its stored original is never overwritten by the number.
                HIDDEN.put(td.getId(), text);
                td.setText(number(text));
            } else if (mark == null && HIDDEN.containsKey(td.getId())
                    && ("renbefen:badge".equals(HIDDEN.get(td.getId()).getStyle().getInsertion()) ? badges : names)) {
                // Restores only a display whose current text is unmarked and whose stored
                // original's toggle is back on: a stored badge checks floating text, and anything
                // else checks card name labels.
                td.setText(HIDDEN.remove(td.getId()));
            }
        }
        // Runs after the loop so that ids the level no longer knows about do not pile up in the
        // map.
        HIDDEN.keySet().removeIf(id -> level.getEntity(id) == null); // forget despawned labels
    }

    /** The plain stack number left when a label is hidden: its number sibling. */
    private static Component number(Component text) {
        // Takes the first sibling marked as the number, and its copy has the mark removed so the
        // swapped text reads as unmarked. With no such sibling the display shows empty text, which
        // is also unmarked and so still restorable.
        for (Component part : text.getSiblings()) {
            if ("renbefen:number".equals(part.getStyle().getInsertion())) {
                return part.copy().withStyle(s -> s.withInsertion(null));
            }
        }
        return Component.empty();
    }
}
