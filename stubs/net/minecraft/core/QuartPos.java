/* Plain stand-in for Minecraft's QuartPos (quarter-chunk biome coordinates): only the members this mod calls. */
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}
    public static int fromBlock(int block) { return block >> 2; }
    public static int fromSection(int section) { return section << 2; }
}
