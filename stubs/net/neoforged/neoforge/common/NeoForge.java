/* Plain stand-in for NeoForge's NeoForge class: only the members this mod calls. */
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game event bus: a real bus from NeoForge's served bus package. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
