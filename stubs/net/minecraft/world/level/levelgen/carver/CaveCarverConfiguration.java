/* Plain stand-in for Minecraft's CaveCarverConfiguration: only the members this mod calls; of a cave's settings the stand-in reads those every carver has. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;

public class CaveCarverConfiguration extends CarverConfiguration {
    public static final Codec<CaveCarverConfiguration> CODEC = codec(CaveCarverConfiguration::new);

    CaveCarverConfiguration(float probability, net.minecraft.world.level.levelgen.heightproviders.HeightProvider y) {
        super(probability, y);
    }
}
