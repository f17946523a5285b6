/* Plain stand-in for Minecraft's InsideBlockEffectApplier: only the members this mod calls. */
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {
}
