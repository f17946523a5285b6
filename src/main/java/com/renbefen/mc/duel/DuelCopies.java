/*
 * Tags item stacks with a boolean in their custom data so duel code can later tell its own copies
 * from real items. mark stamps stacks as they are created, and isCopy reads the flag back. purge
 * and clearArena then use isCopy to strip copies from a player and from the ground around an
 * arena, leaving every unmarked item alone.
 */
package com.renbefen.mc.duel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;

/**
 * Marks the item stacks a duel puts into the world, so they can be found and removed afterwards
 * without touching anything else.
 */
public final class DuelCopies {
    /** The custom-data flag that marks a duel copy. */
    private static final String TAG = "renbefen_duel_copy";

    private DuelCopies() {}

    /** Stamps a stack as one of the duel's copies. */
    public static ItemStack mark(ItemStack stack) {
        // CustomData.update rewrites the stack's custom-data component with the flag added and
        // keeps any other keys already there.
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                t -> t.putBoolean(TAG, true));
        return stack;
    }

    /** Marks every stack in the list and returns the same list. */
    public static List<ItemStack> mark(List<ItemStack> stacks) {
        // The list's own stacks are stamped in place, so the returned list is the argument itself,
        // ready for chaining.
        stacks.forEach(DuelCopies::mark);
        return stacks;
    }

    /** True for a non-empty stack carrying the duel-copy mark. */
    public static boolean isCopy(ItemStack stack) {
        // An empty stack never counts as a copy, even if it still carries data, and a stack
        // without custom data also yields false.
        CustomData data = stack.isEmpty() ? null : stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return false;
        }
        CompoundTag tag = data.copyTag();
        // A missing key reads as false, so only stacks that went through mark are taken for
        // copies.
        return tag.getBooleanOr(TAG, false);
    }

    /**
     * Empties whatever copies the player still carries - inventory and the stack held on the
     * cursor - and says how many items were removed.
     */
    public static int purge(ServerPlayer player) {
        int removed = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isCopy(inv.getItem(i))) {
                // The total counts items, not stacks: stacks of 16 and 1 give 17. The count is
                // read before setItem clears the slot.
                removed += inv.getItem(i).getCount();
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // The cursor stack lives in the open menu rather than the inventory, so the slot loop
        // above never sees it.
        if (isCopy(player.containerMenu.getCarried())) {
            removed += player.containerMenu.getCarried().getCount();
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        return removed;
    }

    /**
     * Removes the entities around the arena: every non-player entity except the one with the
     * {@code keep} id, while dropped items are only removed when they are duel copies.
     */
    public static void clearArena(ServerLevel level, DuelArena arena, UUID keep) {
        // The box starts as one block at the centre and grows by the half-size plus 22 across and
        // by 30 up and down. With halfX 5 it reaches 27 blocks past the block on each side.
        AABB box = new AABB(arena.center()).inflate(arena.halfX() + 22, 30, arena.halfZ() + 22);
        for (Entity e : level.getEntities(
                (Entity) null, box, e -> !(e instanceof ServerPlayer) && !e.getUUID().equals(keep))) {
            // Dropped items that aren't copies are skipped; every other entity in the box, mobs
            // included, is discarded.
            if (e instanceof ItemEntity item && !isCopy(item.getItem())) {
                continue;
            }
            e.discard();
        }
    }
}
