/* Plain stand-in for Minecraft's ItemCost: only the members this mod calls. */
package net.minecraft.world.item.trading;

import net.minecraft.world.level.ItemLike;

public record ItemCost(ItemLike item, int count) {
}
