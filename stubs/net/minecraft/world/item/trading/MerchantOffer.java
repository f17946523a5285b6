/* Plain stand-in for Minecraft's MerchantOffer: only the members this mod calls; it keeps what it is given. */
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public record MerchantOffer(ItemCost cost, ItemStack result, int maxUses, int xp, float priceMultiplier) {
}
