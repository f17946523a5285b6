/*
 * Settles finished duels by moving cards and boosters between NPC decks, deckboxes and player
 * inventories. settle handles NPC duels and settlePvp handles duels between players. Both remove
 * cards through takeFromDeckbox, which reads a deckbox record through MTGBridge, takes one card
 * and writes the record back. loseDeck empties a deckbox's cards for roguelike losses, and
 * stealFrom reuses takeFromDeckbox over the deckboxes a player carries. give places an item in the
 * inventory, or drops it when it doesn't fit.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.npc.NpcDeck;
import com.renbefen.mc.core.progress.Spark;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.deck.Deckboxes;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.progress.Compleations;
import com.renbefen.mc.progress.SparkEvents;
import com.renbefen.mc.world.planes.RabiahTales;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** What changes hands when a duel ends. */
public final class Ante {
    private Ante() {}

    /**
     * Settle a finished NPC duel: a win takes cards from the NPC's deck and boosters, a loss antes
     * cards from the player's deckbox (or its whole contents in roguelike mode).
     */
    public static void settle(ServerPlayer player, DuelManager.ActiveDuel duel, boolean won, Random rng) {
        MinecraftServer server = player.level().getServer();
        // If the mage is missing or not a WanderingMage, wm is null and RabiahTales.stake receives
        // null.
        Entity mage = duel.mageIn(DuelArena.level(server));
        WanderingMage wm = mage instanceof WanderingMage w ? w : null;
        if (won) {
            // The count comes from RabiahTales.stake with a base of 1 and is re-evaluated at each
            // loop check. Each pick is independent, so the same entry can be won twice. A deck of
            // only basic lands gives nothing.
            for (int i = 0; i < RabiahTales.stake(wm, 1); i++) {
                pickNpcAnte(duel.npcDeck, rng).ifPresent(card -> {
                    give(player, card);
                    DuelManager.tell(player, Component.translatable("renbefen.ante.won_card", card.getHoverName())
                            .withStyle(ChatFormatting.GREEN));
                });
            }
            // one booster per two bracket levels, rounded up
            int boosters = (duel.npcDeck.bracket().level + 1) / 2;
            for (int i = 0; i < boosters; i++) {
                // Each booster is picked independently from the booster pool with the same rng.
                ItemStack pack = MTGBridge.makeBooster(RenbefenData.boosters().pick(rng));
                DuelManager.tell(player, Component.translatable("renbefen.ante.won_booster", pack.getHoverName())
                        .withStyle(ChatFormatting.GREEN));
                give(player, pack);
            }
            DuelManager.tell(player, Component.translatable("renbefen.duel.won", duel.npcDeck.name())
                    .withStyle(ChatFormatting.GOLD));
            SparkEvents.recordWin(player,
                    Spark.colorsOf(duel.playerDeck()), duel.npcDeck.bracket().level);
        } else {
            // roguelike mode loses every card of the deck instead of an ante
            if (RenbefenConfig.ROGUELIKE.get()) {
                // In NPC duels the player's deckbox is seat 0. This path returns early, so no
                // ante, extra ante or fix hint follows.
                loseDeck(player, duel.deckboxId(0), duel.deckboxNames[0]);
                DuelManager.tell(player, Component.translatable("renbefen.duel.lost", duel.npcDeck.name())
                        .withStyle(ChatFormatting.DARK_RED));
                return;
            }
            int lost = 0;
            int ante = RabiahTales.stake(wm, RenbefenConfig.ANTE_CARDS.get());
            // compleation adds extra ante cards, but only when there is an ante at all
            int extra = ante > 0 ? Compleations.extraAnte(player) : 0;
            // The loop stops as soon as the deckbox has no card left, so lost can fall short of
            // ante plus extra.
            for (int i = 0; i < ante + extra; i++) {
                Optional<ItemStack> lostCard = takeFromDeckbox(player.level().getServer(), duel.deckboxId(0), rng);
                if (lostCard.isEmpty()) break;
                lost++;
                DuelManager.tell(player, Component.translatable("renbefen.ante.lost_card", lostCard.get().getHoverName(), duel.deckboxNames[0])
                        .withStyle(ChatFormatting.RED));
            }
            // Reports only the extra cards actually taken. With ante 2, extra 1 and three cards in
            // the box, lost is 3 and the message shows 1; with two cards, there is no message.
            if (lost > ante) {
                DuelManager.tell(player, Component.translatable("renbefen.compleation.extra_ante", lost - ante)
                        .withStyle(ChatFormatting.DARK_PURPLE));
            }
            // The hint appears only when at least one card was actually taken.
            if (lost > 0) {
                DuelManager.tell(player, Component.translatable("renbefen.ante.lost_card_fix")
                        .withStyle(ChatFormatting.GRAY));
            }
            DuelManager.tell(player, Component.translatable("renbefen.duel.lost", duel.npcDeck.name())
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    /**
     * PvP settlement: when the duel has an ante, the loser antes cards from their own deckbox and
     * the winner takes them; a draw antes nothing.
     */
    public static void settlePvp(MinecraftServer server, DuelManager.ActiveDuel duel, int winnerSeat, Random rng) {
        ServerPlayer[] p = new ServerPlayer[2];
        for (int i = 0; i < 2; i++) {
            // An empty seat or an offline player gives null here. Settlement still reads the
            // seat's deckbox.
            p[i] = duel.seatPlayers[i] == null ? null : server.getPlayerList().getPlayer(duel.seatPlayers[i]);
        }
        // A negative seat means a draw: both online players are told, and no cards move.
        if (winnerSeat < 0) {
            for (ServerPlayer x : p) if (x != null) DuelManager.tell(x, Component.translatable("renbefen.pvp.draw").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Assumes exactly two seats, 0 and 1.
        int loserSeat = 1 - winnerSeat;
        List<ItemStack> cards = new ArrayList<>();
        // With no ante, or with the winner offline, the loop runs zero times. Cards leave the
        // loser's deckbox whether or not the loser is online.
        for (int i = 0; duel.ante && p[winnerSeat] != null && i < RenbefenConfig.ANTE_CARDS.get(); i++) {
            Optional<ItemStack> c = takeFromDeckbox(server, duel.deckboxId(loserSeat), rng);
            if (c.isEmpty()) break;
            cards.add(c.get());
        }
        if (p[winnerSeat] != null) {
            DuelManager.tell(p[winnerSeat], Component.translatable("renbefen.pvp.won", duel.seatNames[loserSeat])
                .withStyle(ChatFormatting.GOLD));
            for (ItemStack c : cards) {
                // The winner gets a copy, and the original stack is kept for naming the card in
                // the loser's messages.
                give(p[winnerSeat], c.copy());
                DuelManager.tell(p[winnerSeat], Component.translatable("renbefen.ante.won_card", c.getHoverName())
                    .withStyle(ChatFormatting.GREEN));
            }
        }
        if (p[loserSeat] != null) {
            DuelManager.tell(p[loserSeat], Component.translatable("renbefen.pvp.lost", duel.seatNames[winnerSeat])
                .withStyle(ChatFormatting.DARK_RED));
            for (ItemStack c : cards) {
                DuelManager.tell(p[loserSeat], Component.translatable("renbefen.ante.lost_card", c.getHoverName(), duel.deckboxNames[loserSeat])
                    .withStyle(ChatFormatting.RED));
            }
            // Unlike NPC settlement, a roguelike PvP loss takes the normal ante first and then
            // empties the rest of the deck.
            if (RenbefenConfig.ROGUELIKE.get()) loseDeck(p[loserSeat], duel.deckboxId(loserSeat), duel.deckboxNames[loserSeat]);
        }
    }

    /**
     * Strip every card from a deckbox that lost its game. The deckbox item stays; its cards do not.
     */
    public static void loseDeck(ServerPlayer player, UUID deckboxId, String deckName) {
        // A null id or an unreadable record leaves everything unchanged and sends no message.
        if (deckboxId == null) return;
        MinecraftServer server = player.level().getServer();
        Optional<MTGBridge.DeckboxRecord> rec = MTGBridge.readDeckbox(server, deckboxId);
        if (rec.isEmpty()) return;
        // The slots are copied into a mutable list, then written back as a new record with the
        // same id, type and name.
        List<ItemStack> slots = new ArrayList<>(rec.get().slots());
        int lost = 0;
        for (int i = 0; i < slots.size(); i++) {
            if (MTGBridge.isCard(slots.get(i))) {
                // Counts items rather than slots: a slot holding 3 cards adds 3.
                lost += slots.get(i).getCount();
                slots.set(i, ItemStack.EMPTY);
            }
        }
        MTGBridge.writeDeckbox(server, new MTGBridge.DeckboxRecord(deckboxId, rec.get().type(), rec.get().name(), slots));
        DuelManager.tell(player, Component.translatable("renbefen.roguelike.lost_deck", deckName, lost)
            .withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Take a random card from the first deckbox the player carries that holds one.
     * Empty when none does.
     */
    public static Optional<ItemStack> stealFrom(ServerPlayer player, Random rng) {
        // Deckboxes are tried in carried order. Items without a deckbox id are skipped, and the
        // first box that yields a card wins.
        for (Deckboxes.Deck deck : Deckboxes.carried(player)) {
            Optional<UUID> id = MTGBridge.deckboxId(deck.item());
            if (id.isEmpty()) continue;
            Optional<ItemStack> card = takeFromDeckbox(player.level().getServer(), id.get(), rng);
            if (card.isPresent()) return card;
        }
        return Optional.empty();
    }

    /* One card from a random card slot among a deckbox's first 99 slots: removed from it, returned. */
    static Optional<ItemStack> takeFromDeckbox(MinecraftServer server, UUID deckboxId, Random rng) {
        if (deckboxId == null) return Optional.empty();
        Optional<MTGBridge.DeckboxRecord> rec = MTGBridge.readDeckbox(server, deckboxId);
        if (rec.isEmpty()) return Optional.empty();
        List<ItemStack> slots = new ArrayList<>(rec.get().slots());
        List<Integer> cardSlots = new ArrayList<>();
        // Only indices 0 to 98 are scanned, so the record must hold at least 99 slots, and later
        // slots are never drawn from.
        for (int i = 0; i < MTGBridge.DECKBOX_MAIN_SLOTS; i++) if (MTGBridge.isCard(slots.get(i))) cardSlots.add(i);
        if (cardSlots.isEmpty()) return Optional.empty();
        // Choice is uniform over card slots, not over cards: a stack of 4 is as likely as a single
        // card.
        int slot = cardSlots.get(rng.nextInt(cardSlots.size()));
        // split(1) shrinks the stack inside the list that is then written back, and returns a
        // one-card stack.
        ItemStack lost = slots.get(slot).split(1);
        MTGBridge.writeDeckbox(server, new MTGBridge.DeckboxRecord(deckboxId, rec.get().type(), rec.get().name(), slots));
        return Optional.of(lost);
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Whatever the inventory can't take is dropped at the player's position.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * A card built from a random main-deck entry of the NPC's deck, never a basic land.
     */
    private static Optional<ItemStack> pickNpcAnte(NpcDeck deck, Random rng) {
        // Only main-deck entries count, with basic lands removed, and every remaining entry is
        // equally likely.
        List<DeckList.Entry> pool = deck.deck().main().stream()
            .filter(e -> !e.card().isBasicLand())
            .toList();
        if (pool.isEmpty()) return Optional.empty();
        return Optional.of(MTGBridge.buildCard(pool.get(rng.nextInt(pool.size())).card()));
    }
}
