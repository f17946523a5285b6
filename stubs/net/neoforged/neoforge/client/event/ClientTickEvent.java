/* Plain stand-in for NeoForge's ClientTickEvent: only the members this mod calls. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Fired after each client tick. */
    public static class Post extends ClientTickEvent {
    }
}
