/*
 * Records once-only milestones per player as an immutable list of keys in a data attachment, and
 * migrates older boolean flags from persistent data into it.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Once-only milestones per player, kept in a data attachment.
 */
public final class FirstTimes {

    private FirstTimes() {
    }

    /**
     * True the first time this is called for the player and key. A key already
     * flagged in the player's older persistent data counts as done; that flag
     * is then removed.
     */
    public static boolean first(ServerPlayer p, String key) {
        List<String> done = p.getData(ModAttachments.FIRST_TIMES);
        if (done.contains(key)) return false;
        // The stored list is copied, extended and stored again as an immutable copy, never changed
        // in place.
        List<String> next = new ArrayList<>(done);
        next.add(key);
        p.setData(ModAttachments.FIRST_TIMES, List.copyOf(next));
        // The key is already recorded before this check, so a legacy flag is moved into the
        // attachment and then removed.
        CompoundTag old = p.getPersistentData();
        // Keys recorded in the older persistent-data flag count as already done.
        if (old.getBooleanOr(key, false)) {
            old.remove(key);
            return false;
        }
        return true;
    }
}
