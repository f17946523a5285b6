/* Small working replacement for the mtgcard mod's CardItemRegistry, written from this mod's calls. */
package com.spider.mtgcard.api;

import com.spider.mtgcard.item.ModItems;
import net.minecraft.world.item.ItemStack;

public final class CardItemRegistry {
    private CardItemRegistry() {}

    public static boolean isCard(ItemStack stack) { return !stack.isEmpty() && stack.is(ModItems.MTG_CARD); }
}
