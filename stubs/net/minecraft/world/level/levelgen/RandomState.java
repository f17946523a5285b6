/* Plain stand-in for Minecraft's RandomState: only the members this mod calls. A level's router with the game's own noises seeded by the world seed, and the climate sampler that reads it. */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    public RandomState(NoiseRouter router, Climate.Sampler sampler) {
        this.router = router;
        this.sampler = sampler;
    }

    /** The random state of a level generated with these settings and this seed. */
    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        NoiseRouter router = settings.noiseRouter().mapAll(f -> f instanceof DensityFunctions.GameTerrain t ? t.seeded(seed) : f);
        return new RandomState(router, new Climate.Sampler(router));
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
