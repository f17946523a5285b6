/* Plain stand-in for Minecraft's FogEnvironment: the mod only receives it. */
package net.minecraft.client.renderer.fog.environment;

public abstract class FogEnvironment {
}
