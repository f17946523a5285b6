/*
 * Keeps each logged-on player's reported visibility preferences in a map keyed by UUID, so server
 * code can filter table effects, plane hints and match records per player. set stores a client's
 * report, of reads it back (falling back to the defaults), sees ranks effect levels by enum order,
 * and the logout listener drops the entry.
 */
package com.renbefen.mc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The visibility preferences of the players currently logged on this server, as their clients
 * last reported them, so visuals such as the marks on the duel table can be filtered per player
 * instead of shown to everyone. Dropped when the player logs out.
 */
@EventBusSubscriber(modid = RenbefenMod.MOD_ID)
public final class PlayerPrefs {

    private PlayerPrefs() {}

    /** One player's visibility preferences. */
    public record Prefs(RenbefenClientConfig.TableEffects tableEffects, boolean planeHints, boolean matchRecords) {

        /**
         * Matches the client config's defaults (table_effects COMBAT, plane_hints and
         * match_records off), so a player whose client hasn't reported is treated as if it kept
         * them.
         */
        public static final Prefs DEFAULT = new Prefs(RenbefenClientConfig.TableEffects.COMBAT, false, false);
    }

    private static final Map<UUID, Prefs> PREFS = new ConcurrentHashMap<>();

    /** The player's reported preferences, or the defaults if their client hasn't reported. */
    public static Prefs of(Player p) {
        return PREFS.getOrDefault(p.getUUID(), Prefs.DEFAULT);
    }

    public static void set(UUID player, Prefs prefs) {
        // A new report replaces the previous one whole; a ConcurrentHashMap rejects a null key or
        // value, so a null prefs throws here.
        PREFS.put(player, prefs);
    }

    /** Whether {@code p}'s client wants to see the {@code kind} of effect on the duel table. */
    public static boolean sees(Player p, RenbefenClientConfig.TableEffects kind) {
        // Relies on the declaration order NONE, COMBAT, ALL: a player at COMBAT (1) sees COMBAT (1
        // >= 1) and NONE marks, but not ALL (1 < 2) effects.
        return of(p).tableEffects().ordinal() >= kind.ordinal();
    }

    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // A player who logs back in gets the defaults until their client reports again.
        PREFS.remove(e.getEntity().getUUID());
    }
}
