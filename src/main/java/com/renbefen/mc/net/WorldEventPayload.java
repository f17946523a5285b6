/*
 * Carries one UTF-8 event string from server to client under the renbefen:world_event id; the
 * codec writes and reads just that string, and type() hands back the shared TYPE the registrar
 * keys on.
 */
package com.renbefen.mc.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server -> client: world-event broadcasts. */
public record WorldEventPayload(String event) implements CustomPacketPayload {
    public static final Type<WorldEventPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("renbefen", "world_event"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WorldEventPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, WorldEventPayload::event, WorldEventPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
