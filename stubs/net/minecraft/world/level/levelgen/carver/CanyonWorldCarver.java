/* Plain stand-in for Minecraft's CanyonWorldCarver: only the members this mod calls; one narrow cut three times as tall as wide. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import net.minecraft.util.RandomSource;

public class CanyonWorldCarver extends WorldCarver<CanyonCarverConfiguration> {
    public CanyonWorldCarver(Codec<CanyonCarverConfiguration> codec) {
        super(codec);
    }

    @Override protected int walks(RandomSource random) { return 1; }
    @Override protected double width(RandomSource random) { return 1.5 + random.nextDouble() * 2.5; }
    @Override protected double tallness() { return 3; }
}
