/*
 * Carries the Almanac as one JSON string on the renbefen:guide_almanac channel, and the codec
 * maps between that string and the record. Its cap of 512 * 1024 characters is far above the
 * default string limit, which leaves room for a large document.
 */
package com.renbefen.mc.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The Planeswalker's Guide — the Almanac as JSON. */
public final class GuidePayloads {

    private GuidePayloads() {}

    public record Almanac(String json) implements CustomPacketPayload {

        public static final Type<Almanac> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("renbefen", "guide_almanac"));

        public static final StreamCodec<ByteBuf, Almanac> CODEC =
                ByteBufCodecs.stringUtf8(512 * 1024).map(Almanac::new, Almanac::json);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
