/* Plain stand-in for Minecraft's IntProviders: only the members this mod calls; values are read and written as a constant int. */
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;

public final class IntProviders {
    private IntProviders() {}
    public static Codec<IntProvider> codec(int min, int max) { return Codec.intRange(min, max).xmap(v -> new IntProvider(v, v), p -> p.min); }
}
