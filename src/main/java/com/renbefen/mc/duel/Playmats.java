/*
 * Spawns PlaymatEntity mats at a two-seat duel arena. The duel-level lay walks the seats, resolves
 * each online player and passes their deck to the per-seat lay. That method scans the player's
 * inventory and offhand for a silk playmat design and a mana projector and configures the mat from
 * them. colours turns a deck into the colour letters the projector shows.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.entity.PlaymatEntity;
import com.renbefen.mc.item.PlaymatDesign;
import com.renbefen.mc.registry.ModDataComponents;
import com.renbefen.mc.registry.ModEntities;
import com.renbefen.mc.registry.ModItems;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Lays playmats in a duel arena for the seats whose players carry a silk playmat or a mana
 * projector.
 */
public final class Playmats {
    private Playmats() {}

    /** Lays the mats for every online seat of a live duel. */
    static void lay(ServerLevel level, DuelManager.ActiveDuel duel) {
        // A duel without seat players lays nothing.
        if (duel.seatPlayers == null) {
            return;
        }
        for (int seat = 0; seat < duel.seatPlayers.length; seat++) {
            UUID id = duel.seatPlayers[seat];
            ServerPlayer p = id == null ? null : level.getServer().getPlayerList().getPlayer(id);
            if (p != null) {
                // A seat with no deck entry passes null, which colours reads as colourless.
                lay(level, duel.arena, seat, p, seat < duel.seatDecks.length ? duel.seatDecks[seat] : null);
            }
        }
    }

    /**
     * Lays a mat for one seat if the player carries a silk playmat or a mana projector. The mat
     * shows the playmat's image (or its art when no image is set), and with a projector also the
     * deck's colours.
     *
     * @return The mat laid, or null if none was.
     */
    public static @Nullable PlaymatEntity lay(
            ServerLevel level, DuelArena arena, int seat, ServerPlayer p, @Nullable DeckList deck) {
        // Arenas with three or more seats, and seat indexes above 1, get no mat.
        if (arena.seats() > 2 || seat > 1) {
            return null; // mats only for the two seats of a two-seat arena
        }

        // The first silk playmat carried supplies the design; any mana projector counts.
        PlaymatDesign design = null;
        boolean projector = false;
        for (ItemStack s : p.getInventory().getNonEquipmentItems()) {
            // A carried silk playmat only sets design when it has a design component; get returns
            // null otherwise, and the scan moves on to the next playmat.
            if (design == null
                    && s.is(ModItems.SILK_PLAYMAT.get())) {
                design =
                        s.get(ModDataComponents.PLAYMAT.get());
            }
            if (s.is(ModItems.MANA_PROJECTOR.get())) {
                projector = true;
            }
        }
        if (p.getOffhandItem().is(ModItems.MANA_PROJECTOR.get())) {
            projector = true;
        }

        // The offhand is checked last, so a playmat in the main inventory wins over one in the
        // offhand.
        if (design == null && p.getOffhandItem().is(ModItems.SILK_PLAYMAT.get())) {
            design =
                    p.getOffhandItem().get(ModDataComponents.PLAYMAT.get());
        }

        // A projector alone still lays a mat, with empty art.
        if (design == null && !projector) {
            return null;
        }

        PlaymatEntity mat =
                ModEntities.PLAYMAT.get().create(
                        level, EntitySpawnReason.EVENT);
        if (mat == null) {
            return null;
        }
        // Seat 0 sits 4 blocks toward +z from the centre and seat 1 sits 3 blocks toward -z.
        double z = seat == 0 ? 4 : -3; // the two seats face each other across the arena centre
        mat.snapTo(
                arena.center().getX() + 0.5, arena.center().getY() + 1, arena.center().getZ() + z,
                0, 0);
        // A set image takes precedence over the design's art.
        String art =
                design == null ? ""
                        : design.image().isEmpty() ? design.art() : design.image();
        // The width is 2 * halfX - 1, so halfX 5 gives 9. Colours come only with a projector, and
        // foil only from a design.
        mat.configure(
                art, design != null && design.foil(),
                projector ? colours(deck) : "", seat, 2 * arena.halfX() - 1, 6f);
        level.addFreshEntity(mat);
        return mat;
    }

    /** The deck's colour identity letters in WUBRG order, or "C" when it has none. */
    static String colours(@Nullable DeckList deck) {
        // A set, so a letter shared by many cards counts once; commanders and the main deck both
        // add to it.
        Set<String> c = new LinkedHashSet<>();
        if (deck != null) {
            for (DeckList.Entry e : deck.commanders()) {
                c.addAll(e.card().colorIdentity());
            }
            for (DeckList.Entry e : deck.main()) {
                c.addAll(e.card().colorIdentity());
            }
        }
        StringBuilder b = new StringBuilder();
        // The fixed WUBRG loop gives a steady order, so a deck with G and W gives "WG". Letters
        // outside these five are dropped.
        for (String l : new String[] {"W", "U", "B", "R", "G"}) {
            if (c.contains(l)) {
                b.append(l);
            }
        }
        // A null deck, an empty deck or a deck with none of the five letters gives "C".
        return b.isEmpty() ? "C" : b.toString();
    }
}
