/* Small working replacement for the mtgcard mod's TcgCardMeta, written from this mod's calls: it reads the card fields CardStackBuilders writes into the stack's custom data. */
package com.spider.mtgcard.util;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import org.jspecify.annotations.Nullable;

public final class TcgCardMeta {
    /** Custom-data key of the card's metadata compound. */
    public static final String META = "mtg_meta";

    private TcgCardMeta() {}

    public record Info(int face, @Nullable String id, @Nullable String name, @Nullable String set,
                       @Nullable String collectorNumber, @Nullable String typeLine, @Nullable String oracleText,
                       @Nullable String rarity, Set<String> colorIdentity) {}

    static @Nullable CompoundTag meta(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag().getCompound(META).orElse(null);
    }

    /** The card's face count: 0 for a stack without card metadata, else at least 1. */
    public static int faceCount(ItemStack stack) {
        CompoundTag m = meta(stack);
        return m == null ? 0 : Math.max(1, m.getListOrEmpty("faces").size());
    }

    public static @Nullable Info read(ItemStack stack) {
        CompoundTag m = meta(stack);
        if (m == null) return null;
        Set<String> colors = new LinkedHashSet<>();
        for (Tag t : m.getListOrEmpty("color_identity")) if (t instanceof StringTag s) colors.add(s.value());
        return new Info(m.getIntOr("face", 0), str(m, "id"), str(m, "name"), str(m, "set"), str(m, "collector_number"),
                str(m, "type_line"), str(m, "oracle_text"), str(m, "rarity"), colors);
    }

    /** Selects the shown face in a card's custom-data tag; a tag without card metadata is left alone. */
    public static void writeFace(CompoundTag tag, int face) {
        tag.getCompound(META).ifPresent(m -> m.putInt("face", face));
    }

    private static @Nullable String str(CompoundTag m, String key) { return m.getString(key).orElse(null); }

    static ListTag strings(Iterable<String> values) {
        ListTag list = new ListTag();
        if (values != null) for (String v : values) if (v != null) list.add(new StringTag(v));
        return list;
    }
}
