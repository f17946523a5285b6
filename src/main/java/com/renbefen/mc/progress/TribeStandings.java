/*
 * Keeps the player's Standing attachment and turns duel wins against tribe mages into standing
 * changes plus chat feedback. onWin ignores boss mages, uses tribeOf to require the Lorwyn or
 * Shadowmoor plane and a mage allegiance, applies Standing.beat, stores the result and reports
 * every change. describe lists each Lorwyn tribe with its value and mood.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.core.deck.Standing;
import com.renbefen.mc.core.deck.Tribes;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Your standing with each Lorwyn/Shadowmoor tribe, stored on the player.
 *
 * Record only — how standing changes is decided in
 * {@link com.renbefen.mc.core.deck.Standing}.
 */
public final class TribeStandings {

    private TribeStandings() {
    }

    public static Standing of(Player p) {
        return p.getData(ModAttachments.TRIBE_STANDING.get());
    }

    public static void set(Player p, Standing s) {
        p.setData(ModAttachments.TRIBE_STANDING.get(), s);
    }

    /**
     * The tribe whose esteem this match could move: the player must be on
     * Lorwyn or Shadowmoor, and the mage must belong to a tribe.
     */
    public static Optional<String> tribeOf(Player p, WanderingMage mage) {
        // This is empty if the plane is unknown, is any other plane, or the mage has no
        // allegiance.
        return Kinship.plane(p)
                .filter(pl -> pl.equals("lorwyn") || pl.equals("shadowmoor"))
                .flatMap(mage::allegiance);
    }

    /**
     * Fold a won duel into the standing and tell the player each change.
     */
    public static void onWin(ServerPlayer p, WanderingMage mage) {
        if (mage.boss().isPresent()) {
            // Boss wins do not move tribe standing.
            return;
        }
        tribeOf(p, mage).ifPresent(tribe -> {
            // beat returns the new standing together with its list of changes. The standing is
            // stored before the messages go out, and the moods are read from that new standing.
            Standing.Result r = of(p).beat(tribe);
            set(p, r.standing());
            for (Standing.Change c : r.changes()) {
                // A negative change uses the "down" key in red, while zero or a positive change
                // uses "up" in green.
                p.sendSystemMessage(Component.translatable(c.by() < 0
                                ? "renbefen.standing.down" : "renbefen.standing.up",
                        Tribes.folk(c.tribe()), c.now(), mood(r.standing(), c.tribe()))
                        .withStyle(c.by() < 0 ? ChatFormatting.RED : ChatFormatting.GREEN));
            }
        });
    }

    static Component mood(Standing s, String tribe) {
        // Hostile is tested first, so a tribe that is both hostile and friendly shows as hostile.
        return Component.translatable(s.hostile(tribe) ? "renbefen.standing.hostile"
                : s.friendly(tribe) ? "renbefen.standing.friendly" : "renbefen.standing.neutral");
    }

    /** Where you stand with each Lorwyn tribe. */
    public static List<Component> describe(Player p) {
        Standing s = of(p);
        List<Component> out = new ArrayList<>();
        out.add(Component.translatable("renbefen.standing.header").withStyle(ChatFormatting.DARK_GREEN));
        // Only Tribes.LORWYN is listed here, even though wins on Shadowmoor also move standing.
        for (String tribe : Tribes.LORWYN) {
            out.add(Component.translatable("renbefen.standing.line",
                            Tribes.folk(tribe), s.with(tribe), mood(s, tribe))
                    .withStyle(s.hostile(tribe) ? ChatFormatting.RED
                            : s.friendly(tribe) ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        return out;
    }
}
