/* Plain stand-in for Minecraft's SpawnGroupData: only the members this mod calls. */
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
