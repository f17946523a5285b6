/* Plain stand-in for NeoForge's MovementInputUpdateEvent: only the members this mod calls. */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.ClientInput;
import net.neoforged.bus.api.Event;

public class MovementInputUpdateEvent extends Event {
    private final ClientInput input;

    public MovementInputUpdateEvent(ClientInput input) { this.input = input; }

    public ClientInput getInput() { return input; }
}
