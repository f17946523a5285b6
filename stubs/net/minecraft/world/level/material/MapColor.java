/* Plain stand-in for Minecraft's MapColor: only the members this mod calls. */
package net.minecraft.world.level.material;

public final class MapColor {
    /**
     * Ids here are not the game's palette ids, so packed colours differ.
     */
    public static final MapColor NONE = new MapColor(0), STONE = new MapColor(1), DIRT = new MapColor(2), SNOW = new MapColor(3),
            COLOR_GREEN = new MapColor(4), COLOR_LIGHT_GREEN = new MapColor(5), COLOR_RED = new MapColor(6), COLOR_BLACK = new MapColor(7);

    public final int id;

    private MapColor(int id) { this.id = id; }

    public byte getPackedId(Brightness brightness) { return (byte) (id << 2 | brightness.ordinal()); }

    public enum Brightness { LOW, NORMAL, HIGH, LOWEST }
}
