/* Plain stand-in for Minecraft's CarvingContext: only the members this mod calls. */
package net.minecraft.world.level.levelgen.carver;

public class CarvingContext {
}
