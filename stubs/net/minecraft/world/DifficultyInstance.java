/* Plain stand-in for Minecraft's DifficultyInstance: only the members this mod calls. */
package net.minecraft.world;

public class DifficultyInstance {
}
