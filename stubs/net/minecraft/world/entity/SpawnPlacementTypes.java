/* Plain stand-in for Minecraft's SpawnPlacementTypes: only the members this mod calls. */
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
    public static final SpawnPlacementType ON_GROUND = new SpawnPlacementType() {};
}
