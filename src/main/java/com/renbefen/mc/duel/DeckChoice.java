/*
 * Chooses which deck box a duel uses when a format has several legal ones. resolve takes the deck
 * in the hand first, then a pick remembered in PICKED. Failing both, it posts a numbered,
 * clickable list and stores the retry in WAITING. choose records the numbered pick and runs that
 * retry, which is expected to call resolve again and now find the pick. Both maps are keyed by
 * player UUID, and their entries expire HOLDS_MS (five minutes) after they are made.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.deck.Deckboxes;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Which deck box a duel is played with, when a format has more than one.
 *
 * <p>A deck in the hand is used as is. Otherwise, with several legal decks,
 * the player is asked in chat, and the choice is remembered for a while.
 */
public final class DeckChoice {

    private DeckChoice() {}

    /** How long a choice or a question stays valid. */
    static final long HOLDS_MS = 5 * 60 * 1000L;

    /**
     * A pick is matched by inventory slot and name, so moving or renaming the box makes it no
     * longer count.
     */
    private record Picked(int slot, String name, long until) {}
    private record Waiting(List<Deckboxes.Deck> decks, Runnable retry, long until) {}

    /**
     * Per-player state, concurrent maps shared by resolve, asking and choose.
     */
    private static final Map<UUID, Picked> PICKED = new ConcurrentHashMap<>();
    private static final Map<UUID, Waiting> WAITING = new ConcurrentHashMap<>();

    /**
     * The deck to duel {@code opponent} with, or — when the choice is open
     * and a {@code retry} exists — nothing, because the retry now waits for
     * the player's answer.
     *
     * <p>A deck already in the hand or the offhand is never ambiguous.
     */
    static Optional<Deckboxes.Deck> resolve(ServerPlayer p, GameFormat format, Component opponent,
                                             Deckboxes.Deck first, @Nullable Runnable retry) {
        // first is what resolve returns whenever no choice is needed.
        if (inHand(p, first)) return Optional.of(first);
        List<Deckboxes.Deck> legal = Deckboxes.legalFor(p, format);
        // With one legal deck or none, first is returned unchanged.
        if (legal.size() <= 1) return Optional.of(first); // nothing to choose from

        Picked picked = PICKED.get(p.getUUID());
        // An expired pick is ignored but not removed; a new pick from choose overwrites it.
        if (picked != null && picked.until() > System.currentTimeMillis()) {
            for (var d : legal) if (d.inventorySlot() == picked.slot() && d.name().equals(picked.name())) return Optional.of(d);
            // The picked box is no longer among the legal ones.
        }

        // With no retry there is no way to come back with an answer, so first is used.
        if (retry == null) return Optional.of(first); // no way to come back with an answer

        // Replaces any earlier question for this player; the deck list is copied, so the numbers
        // shown stay valid.
        WAITING.put(p.getUUID(), new Waiting(List.copyOf(legal), retry, System.currentTimeMillis() + HOLDS_MS));
        DuelManager.tell(p, Component.translatable("renbefen.duel.choose_deck",
                legal.size(), format.name(), opponent).withStyle(ChatFormatting.AQUA));
        for (int i = 0; i < legal.size(); i++) {
            // Numbers shown start at 1, matching what choose expects.
            String command = "/renbefen duel deck " + (i + 1);
            DuelManager.tell(p, Component.literal("  ").append(Component.translatable(
                    "renbefen.duel.choose_deck_entry", i + 1, legal.get(i).name())
                    .withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withUnderlined(true)
                            .withClickEvent(new ClickEvent.RunCommand(command))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal(command))))));
        }
        DuelManager.tell(p, Component.translatable("renbefen.duel.choose_deck_hint").withStyle(ChatFormatting.GRAY));
        // Empty means the duel is on hold until the player chooses.
        return Optional.empty();
    }

    /** Is there a duel on hold, waiting for a number? */
    public static boolean asking(ServerPlayer p) {
        Waiting w = WAITING.get(p.getUUID());
        // An expired question counts as not asking, even though its entry stays in WAITING.
        return w != null && w.until() > System.currentTimeMillis();
    }

    /** Answers a pending question with the deck number {@code n}, starting at 1. */
    public static boolean choose(ServerPlayer p, int n) {
        // Taken out first, so a valid number answers the question only once; an out-of-range
        // number puts it back.
        Waiting w = WAITING.remove(p.getUUID());
        if (w == null || w.until() < System.currentTimeMillis()) {
            DuelManager.tell(p, Component.translatable("renbefen.duel.choose_deck_none").withStyle(ChatFormatting.RED));
            return false;
        }
        if (n < 1 || n > w.decks().size()) {
            WAITING.put(p.getUUID(), w); // the question stays open
            DuelManager.tell(p, Component.translatable("renbefen.duel.choose_deck_range", w.decks().size()).withStyle(ChatFormatting.RED));
            return false;
        }
        var picked = w.decks().get(n - 1);
        PICKED.put(p.getUUID(), new Picked(picked.inventorySlot(), picked.name(), System.currentTimeMillis() + HOLDS_MS));
        // PICKED is set before the retry runs, so resolve finds the pick within the same call.
        w.retry().run();
        return true;
    }

    private static boolean inHand(ServerPlayer p, Deckboxes.Deck d) {
        // Slot 40 is the offhand slot of the player inventory.
        return d.inventorySlot() == p.getInventory().getSelectedSlot() || d.inventorySlot() == 40;
    }
}
