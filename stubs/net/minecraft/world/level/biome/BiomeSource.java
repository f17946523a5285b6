/* Plain stand-in for Minecraft's BiomeSource: only the members this mod calls. It answers one plain biome everywhere. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeSource {
    private final Holder<Biome> biome = Holder.direct(new Biome());

    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return biome; }
}
