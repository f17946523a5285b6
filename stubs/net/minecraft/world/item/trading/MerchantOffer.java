/* Plain stand-in for Minecraft's MerchantOffer: only the members this mod calls and the trader's menu needs; it keeps what it costs, what it gives and how often it may still be traded. */
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost cost;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

    public MerchantOffer(ItemCost cost, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.cost = cost;
        this.result = result;
        this.maxUses = maxUses;
    }

    public ItemCost cost() { return cost; }
    public ItemStack result() { return result; }
    public boolean isOutOfStock() { return uses >= maxUses; }
    /** Counts one trade of it. */
    public void increaseUses() { uses++; }
}
