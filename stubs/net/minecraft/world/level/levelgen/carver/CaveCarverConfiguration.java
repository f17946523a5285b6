/* Plain stand-in for Minecraft's CaveCarverConfiguration: only the members this mod calls; it holds no settings. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public class CaveCarverConfiguration {
    public static final Codec<CaveCarverConfiguration> CODEC = MapCodec.unit(new CaveCarverConfiguration()).codec();
}
