/* Small working replacement for the mtgcard mod's CardCounterNbt, written from this mod's calls: counters and their icons in the card's custom data. */
package com.spider.mtgcard.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CardCounterNbt {
    private static final String COUNTERS = "mtg_counters";

    private CardCounterNbt() {}

    /** Counter key to count, in stored order. */
    public static Map<String, Integer> readCounterMap(ItemStack stack) {
        Map<String, Integer> out = new LinkedHashMap<>();
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            data.copyTag().getCompound(COUNTERS).ifPresent(c -> {
                for (String k : c.keySet()) c.getCompound(k).ifPresent(e -> out.put(k, e.getIntOr("count", 0)));
            });
        }
        return out;
    }

    public static void removeCounter(ItemStack stack, String key) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.getCompound(COUNTERS).ifPresent(c -> {
            c.remove(key);
            if (c.isEmpty()) tag.remove(COUNTERS);
        }));
    }

    public static void setCounter(ItemStack stack, String key, int count) { entry(stack, key, e -> e.putInt("count", count)); }

    public static void setIcon(ItemStack stack, String key, String icon) { entry(stack, key, e -> e.putString("icon", icon)); }

    private static void entry(ItemStack stack, String key, Consumer<CompoundTag> write) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag counters = tag.getCompound(COUNTERS).orElseGet(CompoundTag::new);
            CompoundTag e = counters.getCompound(key).orElseGet(CompoundTag::new);
            write.accept(e);
            counters.put(key, e);
            tag.put(COUNTERS, counters);
        });
    }
}
