/* Plain stand-in for Minecraft's PathType: only the members this mod calls. */
package net.minecraft.world.level.pathfinder;

public enum PathType {
    WATER, WATER_BORDER, LAVA, FIRE, FIRE_IN_NEIGHBOR, DAMAGING, DAMAGING_IN_NEIGHBOR, POWDER_SNOW
}
