/*
 * Holds a playmat's look as four fields and serialises it two ways. The codec is for saved data:
 * art is required there, and the other fields fall back to empty or false. The stream codec is for
 * the network and always writes all four fields in declaration order.
 */
package com.renbefen.mc.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a playmat shows. Two ways to dress:
 * <ul>
 *   <li>{@code art} + {@code card}: a card's art, foil or not;
 *   <li>{@code image}: a bundled image id.
 * </ul>
 * Codec for saves, stream codec for the network.
 */
public record PlaymatDesign(String art, String card, boolean foil, String image) {

    /** Art and card only; no image. */
    public PlaymatDesign(String art, String card, boolean foil) {
        // Art mats leave image empty, and the tooltip treats an empty image as no image.
        this(art, card, foil, "");
    }

    /**
     * A saved design missing card, foil or image decodes as empty, false and empty. Art has no
     * default, so data without it fails to decode.
     */
    public static final Codec<PlaymatDesign> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("art").forGetter(PlaymatDesign::art),
            Codec.STRING.optionalFieldOf("card", "").forGetter(PlaymatDesign::card),
            Codec.BOOL.optionalFieldOf("foil", false).forGetter(PlaymatDesign::foil),
            Codec.STRING.optionalFieldOf("image", "").forGetter(PlaymatDesign::image)
    ).apply(i, PlaymatDesign::new));

    public static final StreamCodec<ByteBuf, PlaymatDesign> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PlaymatDesign::art,
            ByteBufCodecs.STRING_UTF8, PlaymatDesign::card,
            ByteBufCodecs.BOOL, PlaymatDesign::foil,
            ByteBufCodecs.STRING_UTF8, PlaymatDesign::image,
            PlaymatDesign::new
    );
}
