/* Small working replacement for the mtgcard mod's PackGenerator, written from this mod's calls: it reads a pack's stamped set. */
package com.spider.mtgcard.content.pack;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import org.jspecify.annotations.Nullable;

public final class PackGenerator {
    private PackGenerator() {}

    /** The set in the pack's mtg_pack compound, or null when none is stamped. */
    public static @Nullable String detectPackSetPublic(ItemStack pack) {
        CustomData data = pack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag().getCompound("mtg_pack").flatMap(p -> p.getString("set")).orElse(null);
    }
}
