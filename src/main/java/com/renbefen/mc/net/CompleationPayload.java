/*
 * Carries a player's Compleation level as a float and a boolean flag on the renbefen:compleation
 * channel. The codec writes the two record fields in declaration order and rebuilds the record
 * from them, so the fields are the whole message.
 */
package com.renbefen.mc.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// the player's Compleation level and whether they are fully compleated.
public record CompleationPayload(float level, boolean compleated) implements CustomPacketPayload {

    public static final Type<CompleationPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("renbefen", "compleation"));

    /**
     * Field order here is the byte layout: a four-byte float, then one boolean byte, and reader
     * and writer must agree on it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompleationPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, CompleationPayload::level,
                    ByteBufCodecs.BOOL, CompleationPayload::compleated,
                    CompleationPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
