/* Plain stand-in for Minecraft's Climate: only the members this mod calls. */
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {
    }
}
