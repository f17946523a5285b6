/*
 * Reads and writes the DEFEATED_BOSSES and RUSH_STAGE attachments. A win is appended once, as an
 * immutable copy, and then notifies Relics and SeedcoreBreach. facing() uses the stored rush stage
 * to pick which rung of a ladder the player meets.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Boss progression: bosses are beaten once and recorded. A rush boss is a ladder of bosses, and the
 *  player's current stage picks the boss they actually face. */
public final class BossProgress {
    private BossProgress() {
    }

    /** @return whether this player has beaten the given boss */
    public static boolean beaten(ServerPlayer player, BossDef boss) {
        return player.getData(ModAttachments.DEFEATED_BOSSES).contains(boss.key());
    }

    /** Records a beaten boss. @return true the first time it is beaten */
    public static boolean recordWin(ServerPlayer player, BossDef boss) {
        List<String> beaten = player.getData(ModAttachments.DEFEATED_BOSSES);
        if (beaten.contains(boss.key())) return false;
        List<String> next = new ArrayList<>(beaten);
        next.add(boss.key());
        // Stores an unmodifiable copy rather than mutating the list read from the attachment.
        player.setData(ModAttachments.DEFEATED_BOSSES, List.copyOf(next));
        // Reached only on the first win, so these hooks never fire twice for one boss.
        Relics.bossBeaten(player, boss);
        com.renbefen.mc.world.planes.SeedcoreBreach.bossBeaten(player, boss);
        return true;
    }

    /** Your current rung on a rush ladder (0-based), clamped if the data ever shrinks. */
    public static int rushStage(ServerPlayer player, BossDef rush) {
        // The stage is clamped when read. With a three-boss ladder a stored 5 reads as 2, and an
        // empty ladder always reads 0.
        return Math.clamp(player.getData(ModAttachments.RUSH_STAGE), 0, Math.max(0, rush.rush().size() - 1));
    }

    public static void setRushStage(ServerPlayer player, int stage) {
        // No bounds check here; rushStage clamps the value when it is read.
        player.setData(ModAttachments.RUSH_STAGE, stage);
    }

    /** The boss the player actually faces when they stand before {@code boss}: the current rung of a
     *  rush ladder, or the boss itself. */
    public static BossDef facing(ServerPlayer player, BossDef boss) {
        if (boss.rush().isEmpty()) return boss;
        // If the rung's key has no boss in the data, the player faces the ladder boss itself.
        return RenbefenData.boss(boss.rush().get(rushStage(player, boss))).orElse(boss);
    }
}
