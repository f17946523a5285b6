/* Plain stand-in for Minecraft's CanyonCarverConfiguration: only the members this mod calls; of a canyon's settings the stand-in reads those every carver has. */
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;

public class CanyonCarverConfiguration extends CarverConfiguration {
    public static final Codec<CanyonCarverConfiguration> CODEC = codec(CanyonCarverConfiguration::new);

    CanyonCarverConfiguration(float probability, net.minecraft.world.level.levelgen.heightproviders.HeightProvider y) {
        super(probability, y);
    }
}
