/* Plain stand-in for Minecraft's CarvingMask: only the members this mod calls (it only passes one on). */
package net.minecraft.world.level.chunk;

public class CarvingMask {
}
