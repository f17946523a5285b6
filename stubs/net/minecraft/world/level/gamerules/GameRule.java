/* Plain stand-in for Minecraft's GameRule: only the members this mod calls. A rule's name and its default value. */
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {
}
