/* Small working replacement for the mtgcard mod's CardStackBuilders, written from this mod's calls: it turns a Scryfall card model into a card item carrying the fields TcgCardMeta reads. */
package com.spider.mtgcard.util;

import com.spider.mtgcard.content.pack.cache.ScryfallModels;
import com.spider.mtgcard.item.ModItems;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CardStackBuilders {
    private CardStackBuilders() {}

    public static ItemStack buildScryfallStackFromModel(ScryfallModels.Card card, boolean foil) {
        CompoundTag meta = new CompoundTag();
        put(meta, "id", card.id);
        put(meta, "oracle_id", card.oracleId);
        put(meta, "lang", card.lang);
        put(meta, "name", card.name);
        put(meta, "set", card.set);
        put(meta, "collector_number", card.collectorNumber);
        put(meta, "rarity", card.rarity);
        put(meta, "layout", card.layout);
        put(meta, "type_line", typeLine(card));
        meta.put("colors", TcgCardMeta.strings(card.colors));
        meta.put("color_identity", TcgCardMeta.strings(card.colorIdentity));
        meta.put("legalities", map(card.legalities));
        meta.put("image_uris", map(card.imageUris));
        ListTag faces = new ListTag();
        if (card.faces != null) {
            for (ScryfallModels.Card.Face f : card.faces) {
                CompoundTag face = new CompoundTag();
                put(face, "name", f.name);
                put(face, "type_line", f.typeLine);
                face.put("image_uris", map(f.imageUris));
                faces.add(face);
            }
        }
        meta.put("faces", faces);
        meta.putInt("face", 0);
        ItemStack stack = new ItemStack(ModItems.MTG_CARD);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.put(TcgCardMeta.META, meta);
            if (foil) {
                tag.putBoolean("mtg_foil", true);
                CompoundTag flags = tag.getCompound("tcg_flags").orElseGet(CompoundTag::new);
                flags.putBoolean("tcg_foil", true);
                tag.put("tcg_flags", flags);
            }
        });
        if (card.name != null) stack.set(DataComponents.ITEM_NAME, Component.literal(card.name));
        return stack;
    }

    /** A multi-faced card's type line joins its faces' type lines, as its " // "-joined name does. */
    private static String typeLine(ScryfallModels.Card card) {
        List<ScryfallModels.Card.Face> faces = card.faces == null ? List.of() : card.faces;
        if (faces.size() > 1 && faces.stream().allMatch(f -> f.typeLine != null && !f.typeLine.isBlank())) {
            return faces.stream().map(f -> f.typeLine).collect(Collectors.joining(" // "));
        }
        return card.typeLine;
    }

    private static void put(CompoundTag tag, String key, String value) {
        if (value != null) tag.putString(key, value);
    }

    private static CompoundTag map(Map<String, String> values) {
        CompoundTag tag = new CompoundTag();
        if (values != null) values.forEach((k, v) -> { if (k != null && v != null) tag.putString(k, v); });
        return tag;
    }
}
