/* Plain stand-in for Minecraft's ParticleStatus: only the members this mod calls. */
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
