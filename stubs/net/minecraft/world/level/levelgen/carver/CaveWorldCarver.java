/* Plain stand-in for Minecraft's CaveWorldCarver: only the members this mod calls. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;

public class CaveWorldCarver extends WorldCarver<CaveCarverConfiguration> {
    public CaveWorldCarver(Codec<CaveCarverConfiguration> codec) {
        super(codec);
    }
}
