/*
 * Gives a finished duel's record as written books to seats that opted in, then reads back the book
 * one seat received. Three seat names, a UUID per seat (null where no player sits) and a result go
 * in. The first page must end with the names and the result line, and the second page must hold
 * the log line.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.PlayerPrefs;
import com.renbefen.mc.RenbefenClientConfig;
import com.renbefen.mc.core.duel.DuelEngine;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import static org.junit.jupiter.api.Assertions.*;

class MatchBooksTest {

    static List<ItemStack> books(ServerPlayer p) {
        return p.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(Items.WRITTEN_BOOK)).toList();
    }

    @Test
    void onlySeatsThatKeepRecordsGetTheBooksAndADrawReadsAsOne() {
        ServerPlayer keeps = DuelManagerTest.host.join(), not = DuelManagerTest.host.join();
        // Only this seat gets prefs stored; the other joined player has none and gets no book.
        PlayerPrefs.set(keeps.getUUID(), new PlayerPrefs.Prefs(RenbefenClientConfig.TableEffects.COMBAT, false, true));
        MatchBooks.give(DuelManagerTest.host.server, new String[] {"Ann", "Mira · Adept", "Bob"},
                new UUID[] {keeps.getUUID(), null, not.getUUID()}, "Test Duel",
                new DuelEngine.Result(DuelEngine.Result.DRAW, "stopped", 3), List.of("Ann: Mountain"));
        ItemStack book = books(keeps).getFirst();
        var content = book.get(DataComponents.WRITTEN_BOOK_CONTENT);
        assertEquals("Shandalaresque", content.author());
        // "Mira · Adept" comes out as "Mira", with the part after the separator dropped, and a
        // draw at turn 3 reads "A draw, turn 3".
        assertTrue(content.pages().getFirst().raw().getString().endsWith("Ann\nMira\nBob\n\nA draw, turn 3"));
        assertTrue(content.pages().get(1).raw().getString().equals("Ann: Mountain"));
        assertEquals(List.of(), books(not));
    }
}
