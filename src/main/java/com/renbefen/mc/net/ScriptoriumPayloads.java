/*
 * Carries the Scriptorium workbench in two payloads: State holds its whole state as one JSON
 * string, and Act names an action with an argument, a query and the block position it applies to.
 * Each string has its own length cap, which both encoding and decoding enforce.
 */
package com.renbefen.mc.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The wire for the Scriptorium workbench — JSON state and the actions taken at a block position. */
public final class ScriptoriumPayloads {

    private ScriptoriumPayloads() {
    }

    /** The Scriptorium's state, as JSON. */
    public record State(String json) implements CustomPacketPayload {

        public static final Type<State> TYPE = new Type<>(Identifier.fromNamespaceAndPath("renbefen", "scriptorium_state"));

        /**
         * Allows up to 256 * 1024 characters of JSON, well above the default string limit.
         */
        public static final StreamCodec<ByteBuf, State> CODEC =
                ByteBufCodecs.stringUtf8(256 * 1024).map(State::new, State::json);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One workbench action with its argument and query, at the given block. */
    public record Act(String action, String arg, String query, BlockPos at) implements CustomPacketPayload {

        public static final Type<Act> TYPE = new Type<>(Identifier.fromNamespaceAndPath("renbefen", "scriptorium_act"));

        /**
         * Caps action at 64, arg at 256 and query at 128 characters, with the position last
         * through BlockPos's own codec; this order is the wire order.
         */
        public static final StreamCodec<ByteBuf, Act> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Act::action,
                ByteBufCodecs.stringUtf8(256), Act::arg,
                ByteBufCodecs.stringUtf8(128), Act::query,
                BlockPos.STREAM_CODEC, Act::at,
                Act::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
