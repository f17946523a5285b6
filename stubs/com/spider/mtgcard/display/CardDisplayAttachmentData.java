/* Small working replacement for the mtgcard mod's CardDisplayAttachmentData, written from this mod's calls: the cards attached under a displayed card, kept in the host card's custom data. */
package com.spider.mtgcard.display;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CardDisplayAttachmentData {
    private static final String ATTACHMENTS = "mtg_attachments";

    private CardDisplayAttachmentData() {}

    public record Attachment(UUID id, ItemStack stack, int rotStep) {}

    /** Replaces the host's attachments with the given list; an empty list removes them. */
    public static void writeAttachments(ItemStack host, List<Attachment> attachments) {
        ListTag list = new ListTag();
        for (Attachment a : attachments) {
            CompoundTag t = new CompoundTag();
            t.putString("id", a.id().toString());
            t.putInt("rot", a.rotStep());
            if (!a.stack().isEmpty()) ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, a.stack()).result().ifPresent(s -> t.put("item", s));
            list.add(t);
        }
        CustomData.update(DataComponents.CUSTOM_DATA, host, tag -> {
            if (list.isEmpty()) tag.remove(ATTACHMENTS);
            else tag.put(ATTACHMENTS, list);
        });
    }

    public static List<Attachment> readAttachments(ItemStack host) {
        List<Attachment> out = new ArrayList<>();
        CustomData data = host.get(DataComponents.CUSTOM_DATA);
        if (data == null) return out;
        for (Tag t : data.copyTag().getListOrEmpty(ATTACHMENTS)) {
            if (!(t instanceof CompoundTag c)) continue;
            try {
                UUID id = UUID.fromString(c.getStringOr("id", ""));
                ItemStack stack = c.contains("item") ? ItemStack.CODEC.parse(NbtOps.INSTANCE, c.get("item")).result().orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
                out.add(new Attachment(id, stack, c.getIntOr("rot", 0)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }
}
