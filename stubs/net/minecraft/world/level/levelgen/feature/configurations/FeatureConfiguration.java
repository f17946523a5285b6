/* Plain stand-in for Minecraft's FeatureConfiguration: only the members this mod calls. */
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
