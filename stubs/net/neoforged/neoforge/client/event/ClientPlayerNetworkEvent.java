/* Plain stand-in for NeoForge's ClientPlayerNetworkEvent: only the members this mod calls. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Fired when the client player joins a server. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    /** Fired when the client player leaves a server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
