/*
 * Carries the per-player settings named by the record fields, a table effects number sent as a
 * VarInt and two boolean flags, on the renbefen:prefs channel.
 */
package com.renbefen.mc.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// the per-player slice of Prefs the server needs: table effects, plane hints and match records.
public record PrefsPayload(int tableEffects, boolean planeHints, boolean matchRecords) implements CustomPacketPayload {

    public static final Type<PrefsPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("renbefen", "prefs"));

    /**
     * Wire order is tableEffects, planeHints, matchRecords; swapping the two boolean lines would
     * quietly exchange their values, because both encode as one byte.
     */
    public static final StreamCodec<ByteBuf, PrefsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PrefsPayload::tableEffects,
            ByteBufCodecs.BOOL, PrefsPayload::planeHints,
            ByteBufCodecs.BOOL, PrefsPayload::matchRecords,
            PrefsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
