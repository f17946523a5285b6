/*
 * Turns a finished duel into written books. give builds the outcome line and has MatchRecord split
 * the log into books. Every seat whose player is online and has match records on in PlayerPrefs
 * then gets a fresh copy of each book, in the inventory or dropped, and a chat line saying how
 * many arrived.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.PlayerPrefs;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.duel.MatchRecord;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * The written-book record of a match, given to each seated player who has match records turned on.
 */
final class MatchBooks {
    /** The author shown on every match record. */
    private static final String AUTHOR = "Shandalaresque";

    private MatchBooks() {}

    /**
     * Hands each opted-in, online seat the match record books and says so in chat. A book goes
     * into the inventory when there's room and is dropped at the player's feet when not.
     */
    static void give(
            MinecraftServer server, String[] seatNames, UUID[] seatPlayers, String format,
            DuelEngine.Result result, List<String> lines) {
        List<String> seats =
                Arrays.stream(seatNames).map(DuelChat::name).toList();
        // A winner seat outside the seat list counts as a draw. With seats [Alpha, Beta] and 12
        // turns, winner 1 gives "Beta won, turn 12" and winner -1 gives "A draw, turn 12".
        String winner =
                result.winnerSeat() >= 0 && result.winnerSeat() < seats.size()
                        ? seats.get(result.winnerSeat()) + " won"
                        : "A draw";
        String outcome = winner + ", turn " + result.turns();
        List<MatchRecord> books =
                MatchRecord.books(seats, format, LocalDate.now().toString(), outcome, lines);
        for (UUID id : seatPlayers) {
            // Empty seats (null id) and players who are offline are skipped.
            ServerPlayer p = id == null ? null : server.getPlayerList().getPlayer(id);
            if (p == null || !PlayerPrefs.of(p).matchRecords()) {
                continue;
            }
            for (MatchRecord book : books) {
                // A new stack is built for each book and each player, so no two players share an
                // ItemStack.
                ItemStack stack = stack(book);
                // When add reports that the stack didn't fit, the stack is dropped at the player
                // instead.
                if (!p.getInventory().add(stack)) {
                    p.drop(stack, false);
                }
            }
            DuelManager.tell(
                    p,
                    Component.translatable("renbefen.duel.record", books.size())
                            .withStyle(ChatFormatting.AQUA));
        }
    }

    private static ItemStack stack(MatchRecord book) {
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages =
                book.pages().stream()
                        .map(p -> Filterable.<Component>passThrough(Component.literal(p)))
                        .toList();
        // Generation 0 and resolved set to true; the title and pages are passed through with no
        // filtered variant.
        stack.set(
                DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(
                        Filterable.passThrough(book.title()),
                        AUTHOR,
                        0,
                        pages,
                        true));
        return stack;
    }
}
