/* Plain stand-in for Minecraft's MapItem: only the members this mod calls (no map is drawn here). */
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;

public class MapItem extends Item {
    public MapItem(Properties properties) { super(properties); }

    public static void renderBiomePreviewMap(ServerLevel level, ItemStack map) {}
}
