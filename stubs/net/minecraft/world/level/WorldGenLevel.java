/* Plain stand-in for Minecraft's WorldGenLevel: only the members this mod calls. */
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
