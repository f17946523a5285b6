/* Plain stand-in for Minecraft's EnvironmentAttributeMap: only the members this mod calls. */
package net.minecraft.world.attribute;

public class EnvironmentAttributeMap {
}
