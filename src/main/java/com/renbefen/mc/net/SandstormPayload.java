/*
 * Sends a single flag, whether the sandstorm wind is blowing, on the renbefen:sandstorm channel.
 * The codec writes that boolean as one byte and rebuilds the record from it, so the payload body
 * is always one byte.
 */
package com.renbefen.mc.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// the sandstorm: whether the wind is blowing.
public record SandstormPayload(boolean blowing) implements CustomPacketPayload {

    public static final Type<SandstormPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("renbefen", "sandstorm"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SandstormPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, SandstormPayload::blowing,
                    SandstormPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
