/* Plain stand-in for Minecraft's LightLayer: only the members this mod calls. */
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
