/* Small working replacement for the mtgcard mod's CardDBState, written from this mod's calls: a player's card database intake and its conversion to and from entry lists. */
package com.spider.mtgcard.db;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class CardDBState {
    private CardDBState() {}

    /** The stored database entries, non-empty copies. */
    public record Intake(List<ItemStack> entries) {
        public static final Intake EMPTY = new Intake(List.of());
        public static final Codec<Intake> CODEC = ItemStack.CODEC.listOf().xmap(Intake::new, Intake::entries);
    }

    /** Replaces the list's contents with copies of the intake's entries. */
    public static void applyIntakeToList(List<ItemStack> list, Intake intake) {
        list.clear();
        intake.entries().forEach(s -> list.add(s.copy()));
    }

    public static Intake snapshotFromList(List<ItemStack> list) {
        return new Intake(list.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList());
    }
}
