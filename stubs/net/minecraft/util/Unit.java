/* Plain stand-in for Minecraft's Unit: only the members this mod calls. */
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
