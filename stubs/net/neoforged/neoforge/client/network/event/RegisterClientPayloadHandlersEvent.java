/* Plain stand-in for NeoForge's RegisterClientPayloadHandlersEvent: only the members this mod calls. It keeps the handler registered for each payload type. */
package net.neoforged.neoforge.client.network.event;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RegisterClientPayloadHandlersEvent extends Event {
    public final Map<CustomPacketPayload.Type<?>, BiConsumer<?, IPayloadContext>> handlers = new HashMap<>();

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, BiConsumer<T, IPayloadContext> handler) {
        handlers.put(type, handler);
    }
}
