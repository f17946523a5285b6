/* Plain stand-in for Minecraft's Aquifer: only the members this mod calls. */
package net.minecraft.world.level.levelgen;

public interface Aquifer {
}
