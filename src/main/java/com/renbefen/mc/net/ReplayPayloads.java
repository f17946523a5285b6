/*
 * Pairs a request for a match recording by id with a reply that carries the id and the gzipped
 * bytes. Both records cap the id at 64 characters, so any id a Request can hold also fits the Data
 * that answers it.
 */
package com.renbefen.mc.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Match replays: a request by id and the gzipped recording in reply. */
public final class ReplayPayloads {

    private ReplayPayloads() {
    }

    /** Asks for the recorded match with this id. */
    public record Request(String id) implements CustomPacketPayload {

        public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath("renbefen", "replay_request"));

        public static final StreamCodec<ByteBuf, Request> CODEC =
                ByteBufCodecs.stringUtf8(64).map(Request::new, Request::id);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The gzipped recording for one match. */
    public record Data(String id, byte[] gz) implements CustomPacketPayload {

        public static final Type<Data> TYPE = new Type<>(Identifier.fromNamespaceAndPath("renbefen", "replay_data"));

        /**
         * The bytes pass through unchanged and still compressed; decoding rejects more than
         * 1,000,000 bytes, so a recording must compress below that to fit one packet.
         */
        public static final StreamCodec<ByteBuf, Data> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Data::id,
                ByteBufCodecs.byteArray(1_000_000), Data::gz,
                Data::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
