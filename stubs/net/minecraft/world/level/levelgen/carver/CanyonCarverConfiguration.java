/* Plain stand-in for Minecraft's CanyonCarverConfiguration: only the members this mod calls; it holds no settings. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public class CanyonCarverConfiguration {
    public static final Codec<CanyonCarverConfiguration> CODEC = MapCodec.unit(new CanyonCarverConfiguration()).codec();
}
