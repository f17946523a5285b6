/* Plain stand-in for Minecraft's NoiseRouter: only the members this mod calls. */
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction preliminarySurfaceLevel, DensityFunction finalDensity) {
}
