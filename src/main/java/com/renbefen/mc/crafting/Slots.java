/*
 * Provides inventory helpers that work on a range of a NonNullList, with the end index excluded.
 * insert merges into matching stacks and then fills empty slots, returning the leftover. count
 * sums matching stacks, and take removes from them in slot order. None of them checks the range
 * against the list size.
 */
package com.renbefen.mc.crafting;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** Shared inventory plumbing: stack-aware insertion, counting and taking. */
final class Slots {
    private Slots() {}

    /**
     * Inserts into {@code items[from, to)}: merges into stacks of the same item and
     * components before touching empty slots. Returns what didn't fit. With
     * {@code simulate} the inventory is left exactly as found; only the return value
     * answers.
     */
    static ItemStack insert(NonNullList<ItemStack> items, ItemStack stack, int from, int to,
                            boolean simulate) {
        // Works on a copy, so the caller's stack is never changed; the return value carries what
        // is left.
        ItemStack rest = stack.copy();
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = from; i < to && !rest.isEmpty(); i++) {
                ItemStack in = items.get(i);
                if (pass == 0) {
                    if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, rest)) {
                        // Existing stacks are topped up to their own maximum but never past 64.
                        // For example, 40 of 64 leaves room for 24, so inserting 30 leaves 6 for
                        // the empty-slot pass.
                        int room = Math.min(in.getMaxStackSize(), 64) - in.getCount();
                        int n = Math.min(room, rest.getCount());
                        if (n > 0) {
                            if (!simulate) in.grow(n);
                            rest.shrink(n);
                        }
                    }
                } else if (in.isEmpty()) {
                    int n = Math.min(rest.getMaxStackSize(), rest.getCount());
                    // Each empty slot takes at most one full stack of the remainder; under
                    // simulate the slot stays empty but rest still shrinks, so the answer matches
                    // a real insert.
                    if (!simulate) items.set(i, rest.copyWithCount(n));
                    rest.shrink(n);
                }
            }
        }
        return rest;
    }

    /** How many items in {@code [from, to)} match the predicate, in total. */
    static int count(NonNullList<ItemStack> items, Predicate<ItemStack> like, int from, int to) {
        int n = 0;
        // Empty stacks have a count of 0, so a predicate that accepts them changes nothing.
        for (int i = from; i < to; i++) if (like.test(items.get(i))) n += items.get(i).getCount();
        return n;
    }

    /** Removes up to {@code n} items matching the predicate from {@code [from, to)}. */
    static void take(NonNullList<ItemStack> items, Predicate<ItemStack> like,
                     int n, int from, int to) {
        // Takes from the lowest slots first; if fewer than n match, everything matching is removed
        // and the shortfall is not reported, so callers count first.
        for (int i = from; i < to && n > 0; i++) {
            ItemStack s = items.get(i);
            if (like.test(s)) {
                int t = Math.min(n, s.getCount());
                // Shrinking to zero leaves the slot holding an empty stack; the list entry is not
                // replaced.
                s.shrink(t);
                n -= t;
            }
        }
    }
}
