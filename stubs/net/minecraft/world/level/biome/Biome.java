/* Plain stand-in for Minecraft's Biome: only the members this mod calls. */
package net.minecraft.world.level.biome;

public class Biome {
    private final MobSpawnSettings mobSettings = new MobSpawnSettings();

    public MobSpawnSettings getMobSettings() { return mobSettings; }
}
