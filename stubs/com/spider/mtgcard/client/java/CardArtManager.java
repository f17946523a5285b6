/* Plain stand-in for the mtgcard mod's client CardArtManager (a renderer's part), written from this mod's calls: it has no art to give, so callers fall back. */
package com.spider.mtgcard.client.java;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public final class CardArtManager {
    private CardArtManager() {}

    public record TextureRef(Identifier id, int texW, int texH) {}

    /** The face's loaded texture; none is ever loaded here. */
    public static @Nullable TextureRef getOrRequestFace(ItemStack stack, int face) { return null; }
}
