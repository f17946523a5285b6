/* Plain stand-in for Minecraft's NoiseRouter: only the members this mod calls, and the functions the generator reads from a noise settings file (the climate, the surface estimate and the final density). */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
        DensityFunction erosion, DensityFunction depth, DensityFunction ridges, DensityFunction preliminarySurfaceLevel,
        DensityFunction finalDensity) {
    public static final Codec<NoiseRouter> CODEC = RecordCodecBuilder.create(i -> i.group(
            DensityFunction.CODEC.fieldOf("temperature").forGetter(NoiseRouter::temperature),
            DensityFunction.CODEC.fieldOf("vegetation").forGetter(NoiseRouter::vegetation),
            DensityFunction.CODEC.fieldOf("continents").forGetter(NoiseRouter::continents),
            DensityFunction.CODEC.fieldOf("erosion").forGetter(NoiseRouter::erosion),
            DensityFunction.CODEC.fieldOf("depth").forGetter(NoiseRouter::depth),
            DensityFunction.CODEC.fieldOf("ridges").forGetter(NoiseRouter::ridges),
            DensityFunction.CODEC.fieldOf("preliminary_surface_level").forGetter(NoiseRouter::preliminarySurfaceLevel),
            DensityFunction.CODEC.fieldOf("final_density").forGetter(NoiseRouter::finalDensity)
    ).apply(i, NoiseRouter::new));

    /** Every function passed through the visitor, as a random state does to seed them. */
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(temperature.mapChildren(visitor), vegetation.mapChildren(visitor), continents.mapChildren(visitor),
                erosion.mapChildren(visitor), depth.mapChildren(visitor), ridges.mapChildren(visitor),
                preliminarySurfaceLevel.mapChildren(visitor), finalDensity.mapChildren(visitor));
    }
}
