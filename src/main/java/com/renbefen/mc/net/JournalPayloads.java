/*
 * Wraps the player's journal as a single JSON string on the renbefen:journal_state channel. The
 * codec maps the string to and from the record using the default UTF-8 string limit, so a journal
 * longer than that limit can be neither encoded nor decoded.
 */
package com.renbefen.mc.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The Planeswalker's journal, sent as JSON. */
public final class JournalPayloads {

    private JournalPayloads() {}

    /** The player's journal. */
    public record State(String json) implements CustomPacketPayload {

        public static final Type<State> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("renbefen", "journal_state"));

        public static final StreamCodec<ByteBuf, State> CODEC =
                ByteBufCodecs.STRING_UTF8.map(State::new, State::json);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
