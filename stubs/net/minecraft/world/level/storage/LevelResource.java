/* Plain stand-in for Minecraft's LevelResource: only the members this mod calls. */
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
