/* Plain stand-in for NeoForge's PayloadRegistrar: only the members this mod calls. */
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Keeps each payload type's codec and, for client-to-server payloads, its handler, for the host to use. */
public class PayloadRegistrar {
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs;
    private final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> serverHandlers;

    public PayloadRegistrar(Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs,
            Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> serverHandlers) {
        this.codecs = codecs;
        this.serverHandlers = serverHandlers;
    }

    /**
     * The version is ignored and the same registrar returned, unlike NeoForge, which returns a
     * copy carrying that version.
     */
    public PayloadRegistrar versioned(String version) {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        codecs.put(type, codec);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        codecs.put(type, codec);
        serverHandlers.put(type, handler);
        return this;
    }
}
