/* Plain stand-in for Minecraft's MapId: only the members this mod calls. */
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
