/* Plain stand-in for Minecraft's SpawnPlacementType: only the members this mod calls. */
package net.minecraft.world.entity;

public interface SpawnPlacementType {
}
