/* Plain stand-in for NeoForge's RegisterPayloadHandlersEvent: only the members this mod calls. */
package net.neoforged.neoforge.network.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Fired by the host on the mod bus; keeps every payload codec and server handler registered through it. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new LinkedHashMap<>();
    private final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> serverHandlers = new LinkedHashMap<>();

    public RegisterPayloadHandlersEvent() {
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(codecs, serverHandlers);
    }

    public boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type);
    }

    /** The codec registered for a payload type, for the host's network to carry it with; null if none. */
    public StreamCodec<? super RegistryFriendlyByteBuf, ?> codec(CustomPacketPayload.Type<?> type) {
        return codecs.get(type);
    }

    /** The payload types registered: the channels a client of this mod declares. */
    public Set<CustomPacketPayload.Type<?>> types() {
        return Set.copyOf(codecs.keySet());
    }

    /** Hands a payload a client sent to the handler registered for its type; false when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> boolean handleOnServer(T payload, IPayloadContext context) {
        IPayloadHandler<T> handler = (IPayloadHandler<T>) serverHandlers.get(payload.type());
        if (handler == null) return false;
        handler.handle(payload, context);
        return true;
    }
}
