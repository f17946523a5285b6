/* Plain stand-in for Minecraft's ConfiguredWorldCarver: a carver with its configuration, as WorldCarver's configured codec reads it. */
package net.minecraft.world.level.levelgen.carver;

public record ConfiguredWorldCarver<C>(WorldCarver<C> worldCarver, C config) {
}
