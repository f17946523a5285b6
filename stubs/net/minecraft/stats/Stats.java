/* Plain stand-in for Minecraft's Stats: only the members this mod calls. */
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public final class Stats {
    private Stats() {}
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>();
    public static final StatType<Item> ITEM_BROKEN = new StatType<>();
}
