/* Plain stand-in for NeoForge's FluidTintSource: the mod only passes none. */
package net.neoforged.neoforge.client.fluid;

public interface FluidTintSource {
}
