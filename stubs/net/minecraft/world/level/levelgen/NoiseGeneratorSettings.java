/* Plain stand-in for Minecraft's NoiseGeneratorSettings: a noise settings file as the generator reads it (the fields the stand-in ignores, such as aquifers and ore veins, are off in every shipped file). */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
        NoiseRouter noiseRouter, SurfaceRules.RuleSource surfaceRule, int seaLevel) {
    public static final Codec<NoiseGeneratorSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            NoiseSettings.CODEC.fieldOf("noise").forGetter(NoiseGeneratorSettings::noiseSettings),
            BlockState.CODEC.fieldOf("default_block").forGetter(NoiseGeneratorSettings::defaultBlock),
            BlockState.CODEC.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::defaultFluid),
            NoiseRouter.CODEC.fieldOf("noise_router").forGetter(NoiseGeneratorSettings::noiseRouter),
            SurfaceRules.RuleSource.CODEC.fieldOf("surface_rule").forGetter(NoiseGeneratorSettings::surfaceRule),
            Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel)
    ).apply(i, NoiseGeneratorSettings::new));

    /** The height of the generated world: its lowest y and how many blocks high it is. */
    public record NoiseSettings(int minY, int height) {
        public static final Codec<NoiseSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(-2032, 2031).fieldOf("min_y").forGetter(NoiseSettings::minY),
                Codec.intRange(0, 4064).fieldOf("height").forGetter(NoiseSettings::height)
        ).apply(i, NoiseSettings::new));
    }
}
