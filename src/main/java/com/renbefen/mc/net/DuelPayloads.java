/*
 * Defines the duel prompt wire protocol as a set of payload records under one namespace. An Ask
 * carries a numbered prompt with its option, hand, command zone and pile lists; Answer, Suggest,
 * Suggestions and Close carry a serial, and Flash shows a single card with a caption. The nested
 * CardShown, OptionShown and PileShown records have their own codecs, which the larger payloads
 * compose. Ask alone is coded by hand-written write and read methods that must keep the same field
 * order, and its lists go through shared helpers whose reader caps the decoded length.
 */
package com.renbefen.mc.net;

import com.renbefen.mc.core.duel.Prompt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** The duel <em>prompt</em> protocol — an {@link Ask} describes a prompt, an {@link Answer} replies to it;
 *  visible piles such as graveyards and exile ship as {@link Ask#piles()}. */
public final class DuelPayloads {

    private DuelPayloads() {}

    /**
     * Gives every duel payload type id the renbefen namespace, so the path alone tells them apart
     * and two types with the same path would clash.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("renbefen", path);
    }

    /** One card with everything needed to draw it (name, item image, rules text). */
    public record CardShown(int cardId, String name, ItemStack stack, String text) {
        /**
         * Encodes the id as a VarInt, then the name, then the item stack through the optional
         * codec, which also accepts an empty stack, then the rules text; name and text use the
         * default UTF-8 string limit.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, CardShown> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, CardShown::cardId, ByteBufCodecs.STRING_UTF8, CardShown::name,
                ItemStack.OPTIONAL_STREAM_CODEC, CardShown::stack,
                ByteBufCodecs.STRING_UTF8, CardShown::text, CardShown::new);

        /** No-text convenience for call sites that don't carry rules text. */
        public CardShown(int cardId, String name, ItemStack stack) {
            this(cardId, name, stack, "");
        }
    }

    /** One prompt option, with an optional card to show beside it. */
    public record OptionShown(int id, String label, String detail, CardShown card) {
        /**
         * Nests a full CardShown after the three plain fields, so every option carries a card on
         * the wire and the card must be present to encode.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, OptionShown> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OptionShown::id, ByteBufCodecs.STRING_UTF8, OptionShown::label,
                ByteBufCodecs.STRING_UTF8, OptionShown::detail, CardShown.CODEC, OptionShown::card,
                OptionShown::new);
    }

    /** A visible pile (a graveyard, an exile). */
    public record PileShown(String name, List<CardShown> cards) {
        /**
         * Decoding a pile rejects more than 1024 cards, a higher cap than the 512 that readList
         * applies to the outer Ask lists.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, PileShown> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, PileShown::name,
                CardShown.CODEC.apply(ByteBufCodecs.list(1024)), PileShown::cards, PileShown::new);
    }

    /** A prompt for the recipient: its kind, buttons and options, plus the recipient's hand and
     *  command zone and the visible piles. */
    public record Ask(int serial, int kind, String title, String status, int min, int max,
                      List<Integer> buttons, List<OptionShown> options,
                      List<CardShown> hand, List<CardShown> command, List<PileShown> piles)
            implements CustomPacketPayload {

        public static final Type<Ask> TYPE = new Type<>(id("duel_ask"));

        /**
         * Delegates to write and read below, which must stay in step field for field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Ask> CODEC =
                StreamCodec.of(Ask::write, Ask::read);

        public Prompt.Kind promptKind() {
            // Turns the raw kind number into a Prompt.Kind by clamping instead of failing: with
            // five kinds defined, -2 maps to the first kind and 9 to the last.
            return Prompt.Kind.values()[Math.clamp(kind, 0, Prompt.Kind.values().length - 1)];
        }

        public List<Prompt.Button> promptButtons() {
            List<Prompt.Button> out = new ArrayList<>();
            for (int b : buttons) {
                // Ordinals outside the Button range are dropped silently, so the result can be
                // shorter than buttons; with three buttons defined, [0, 5, 2] yields the first and
                // the third.
                if (b >= 0 && b < Prompt.Button.values().length) {
                    out.add(Prompt.Button.values()[b]);
                }
            }
            return out;
        }

        /**
         * This order is the wire layout: serial, kind, title, status, min, max, the button count
         * and ordinals, then options, hand, command zone and piles, each as a count followed by
         * its entries.
         */
        private static void write(RegistryFriendlyByteBuf buf, Ask a) {
            buf.writeVarInt(a.serial);
            buf.writeVarInt(a.kind);
            buf.writeUtf(a.title);
            buf.writeUtf(a.status);
            buf.writeVarInt(a.min);
            buf.writeVarInt(a.max);
            // Buttons are written by hand as a count plus VarInts rather than through writeList.
            buf.writeVarInt(a.buttons.size());
            for (int b : a.buttons) {
                buf.writeVarInt(b);
            }
            writeList(buf, a.options, OptionShown.CODEC);
            writeList(buf, a.hand, CardShown.CODEC);
            writeList(buf, a.command, CardShown.CODEC);
            writeList(buf, a.piles, PileShown.CODEC);
        }

        /**
         * Mirrors write step for step; a field added to one must go in at the same position in the
         * other, or every later field is misread.
         */
        private static Ask read(RegistryFriendlyByteBuf buf) {
            int serial = buf.readVarInt();
            int kind = buf.readVarInt();
            String title = buf.readUtf();
            String status = buf.readUtf();
            int min = buf.readVarInt();
            int max = buf.readVarInt();
            int nb = buf.readVarInt();
            List<Integer> buttons = new ArrayList<>();
            for (int i = 0; i < nb; i++) {
                buttons.add(buf.readVarInt());
            }
            // Java evaluates these four readList calls left to right, so they consume options,
            // hand, command zone and piles in the order write produced them.
            return new Ask(serial, kind, title, status, min, max, buttons,
                    readList(buf, OptionShown.CODEC), readList(buf, CardShown.CODEC),
                    readList(buf, CardShown.CODEC), readList(buf, PileShown.CODEC));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The answer to a prompt — a button, the chosen option ids, or free text. */
    public record Answer(int serial, int button, List<Integer> chosen, String text)
            implements CustomPacketPayload {

        public static final Type<Answer> TYPE = new Type<>(id("duel_answer"));

        /**
         * Decoding accepts at most 64 chosen ids and 200 characters of text; longer input fails
         * the codec instead of being cut short.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Answer> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Answer::serial,
                ByteBufCodecs.VAR_INT, Answer::button,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), Answer::chosen,
                net.minecraft.network.codec.ByteBufCodecs.stringUtf8(200), Answer::text, Answer::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Typed text for a prompt, to look up suggestions for. */
    public record Suggest(int serial, String text) implements CustomPacketPayload {

        public static final Type<Suggest> TYPE = new Type<>(id("duel_suggest"));

        /**
         * Uses the same 200-character text cap as Answer.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Suggest> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Suggest::serial,
                net.minecraft.network.codec.ByteBufCodecs.stringUtf8(200), Suggest::text, Suggest::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Up to 12 suggested names for the typed text. */
    public record Suggestions(int serial, String text, List<String> names) implements CustomPacketPayload {

        public static final Type<Suggestions> TYPE = new Type<>(id("duel_suggestions"));

        /**
         * Decoding accepts at most 12 names of up to 120 characters each, after the serial and the
         * typed text.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Suggestions> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Suggestions::serial,
                net.minecraft.network.codec.ByteBufCodecs.stringUtf8(200), Suggestions::text,
                net.minecraft.network.codec.ByteBufCodecs.stringUtf8(120)
                        .apply(ByteBufCodecs.list(12)),
                Suggestions::names, Suggestions::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A card shown briefly with a caption. */
    public record Flash(CardShown card, String caption) implements CustomPacketPayload {

        public static final Type<Flash> TYPE = new Type<>(id("duel_flash"));

        /**
         * The caption uses the default string limit, and the card is coded exactly as in
         * CardShown.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Flash> CODEC = StreamCodec.composite(
                CardShown.CODEC, Flash::card, ByteBufCodecs.STRING_UTF8, Flash::caption, Flash::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Retire the prompt with this serial. */
    public record Close(int serial) implements CustomPacketPayload {

        public static final Type<Close> TYPE = new Type<>(id("duel_close"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Close> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Close::serial, Close::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Writes a VarInt count and then each element with the given codec; it does not check the 512
     * cap that readList enforces, so callers must keep each list at or below it.
     */
    private static <T> void writeList(RegistryFriendlyByteBuf buf, List<T> list,
                                      StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        buf.writeVarInt(list.size());
        for (T t : list) {
            codec.encode(buf, t);
        }
    }

    private static <T> List<T> readList(RegistryFriendlyByteBuf buf,
                                        StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        int n = buf.readVarInt();
        // Rejects negative counts and counts above 512 before n sizes the ArrayList, so one bad
        // count fails the whole packet decode with IllegalArgumentException.
        if (n < 0 || n > 512) {
            throw new IllegalArgumentException("duel prompt list too long: " + n);
        }
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(codec.decode(buf));
        }
        return out;
    }
}
