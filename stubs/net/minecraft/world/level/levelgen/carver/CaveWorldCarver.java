/* Plain stand-in for Minecraft's CaveWorldCarver: only the members this mod calls; one to three round tunnels. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import net.minecraft.util.RandomSource;

public class CaveWorldCarver extends WorldCarver<CaveCarverConfiguration> {
    public CaveWorldCarver(Codec<CaveCarverConfiguration> codec) {
        super(codec);
    }

    @Override protected int walks(RandomSource random) { return 1 + random.nextInt(3); }
    @Override protected double width(RandomSource random) { return 1 + random.nextDouble() * 2; }
    @Override protected double tallness() { return 1; }
}
