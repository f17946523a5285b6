/* Small working replacement for the mtgcard mod's CardDatabaseCards, written from this mod's calls: a database entry is a one-card stack whose custom data holds the long count. */
package com.spider.mtgcard.api;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CardDatabaseCards {
    private static final String COUNT = "mtg_db_count";

    private CardDatabaseCards() {}

    public static long databaseCount(ItemStack entry) {
        CustomData data = entry.get(DataComponents.CUSTOM_DATA);
        return data == null ? entry.getCount() : data.copyTag().getLongOr(COUNT, entry.getCount());
    }

    public static void setDatabaseCount(ItemStack entry, long count) {
        CustomData.update(DataComponents.CUSTOM_DATA, entry, tag -> tag.putLong(COUNT, count));
    }

    /** One card of the entry, without the database count. */
    public static ItemStack copyForExtraction(ItemStack entry) {
        ItemStack one = entry.copyWithCount(1);
        CustomData.update(DataComponents.CUSTOM_DATA, one, tag -> tag.remove(COUNT));
        return one;
    }

    public static boolean canStore(ItemStack stack) { return CardItemRegistry.isCard(stack); }

    public static boolean sameDatabaseCard(ItemStack a, ItemStack b) {
        return ItemStack.isSameItemSameComponents(copyForExtraction(a), copyForExtraction(b));
    }

    public static long saturatedAdd(long total, int add) {
        long sum = total + add;
        return add > 0 && sum < total ? Long.MAX_VALUE : add < 0 && sum > total ? Long.MIN_VALUE : sum;
    }

    public static ItemStack copyForDatabase(ItemStack card, int count) {
        ItemStack entry = copyForExtraction(card);
        setDatabaseCount(entry, count);
        return entry;
    }
}
