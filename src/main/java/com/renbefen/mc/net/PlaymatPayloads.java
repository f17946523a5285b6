/*
 * Pairs a request for a playmat image by file name with a reply that holds the same kind of name
 * and the image bytes. Both records cap the name at 80 characters, so any name a Request can hold
 * also fits the Data that answers it.
 */
package com.renbefen.mc.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Playmat images, requested and delivered by file name. */
public final class PlaymatPayloads {

    private PlaymatPayloads() {
    }

    /** Asks for one image by file name. */
    public record Request(String file) implements CustomPacketPayload {

        public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath("renbefen", "playmat_image_request"));

        /**
         * The 80-character cap applies on both encode and decode; a longer file name fails the
         * codec instead of being cut short.
         */
        public static final StreamCodec<ByteBuf, Request> CODEC =
                ByteBufCodecs.stringUtf8(80).map(Request::new, Request::file);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The image bytes for one file. */
    public record Data(String file, byte[] bytes) implements CustomPacketPayload {

        public static final Type<Data> TYPE = new Type<>(Identifier.fromNamespaceAndPath("renbefen", "playmat_image_data"));

        /**
         * Decoding rejects arrays longer than 1,000,000 bytes, so a larger image cannot travel in
         * a single Data.
         */
        public static final StreamCodec<ByteBuf, Data> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(80), Data::file,
                ByteBufCodecs.byteArray(1_000_000), Data::bytes,
                Data::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
