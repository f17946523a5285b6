/* Plain stand-in for Minecraft's WorldgenRandom: only the members this mod calls. */
package net.minecraft.world.level.levelgen;

public class WorldgenRandom extends LegacyRandomSource {
    public WorldgenRandom(long seed) {
        super(seed);
    }
}
