/*
 * Registers on the mod bus the journal state payload handler, whose enqueueWork passes the JSON to
 * JournalScreen.show on the client's main thread.
 */
package com.renbefen.mc.client.journal;

import com.renbefen.mc.net.JournalPayloads;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/** Delivers the adventurer's journal state payload to its screen. */
public final class ClientJournal {
    private ClientJournal() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterClientPayloadHandlersEvent e) -> e.register(JournalPayloads.State.TYPE, (state, ctx) ->
                ctx.enqueueWork(() -> JournalScreen.show(state.json()))));
    }
}
