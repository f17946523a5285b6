/* Plain stand-in for Minecraft's CanyonWorldCarver: only the members this mod calls. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;

public class CanyonWorldCarver extends WorldCarver<CanyonCarverConfiguration> {
    public CanyonWorldCarver(Codec<CanyonCarverConfiguration> codec) {
        super(codec);
    }
}
