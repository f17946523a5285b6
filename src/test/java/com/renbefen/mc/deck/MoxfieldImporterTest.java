/*
 * Tests MoxfieldImporter.assemble, which fills a held deckbox from a Moxfield list, in three
 * modes. PARTIAL takes whatever copies the player owns, drawing on the card database before loose
 * inventory stacks, and sweeps the box's old deck into the database. COMPLETE changes nothing
 * unless every card is owned. FREE creates the cards without taking any. Each result reports cards
 * wanted, placed and missing, any refusal as an error, and a legality check that is empty when the
 * deck names a format that was never loaded, and report turns a result into chat messages for the
 * player.
 */
package com.renbefen.mc.deck;

import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.DeckAssembly;
import com.renbefen.mc.core.deck.MoxfieldDeck;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import static org.junit.jupiter.api.Assertions.*;

class MoxfieldImporterTest {

    /**
     * Fetched once before all tests and shared by them.
     */
    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
    }

    /**
     * Every test card shares set "tst", number "1" and green colour, so cards differ by name
     * alone.
     */
    static CardInfo info(String name) {
        return new CardInfo(name, "tst", "1", "Creature — Elf", Set.of("G"), Map.of(), 0, "common");
    }

    static ItemStack card(String name, int count) {
        return MTGBridge.buildCard(info(name)).copyWithCount(count);
    }

    /** Three Llanowar Elves and one Elvish Mystic in the main deck, a Fog in the sideboard. */
    static MoxfieldDeck deck(String format) {
        // Five cards are wanted in all: four in the main deck and one in the sideboard.
        return new MoxfieldDeck("Elf Ball", "abc", format, List.of(
                new MoxfieldDeck.Line(info("Llanowar Elves"), 3, MoxfieldDeck.Board.MAIN),
                new MoxfieldDeck.Line(info("Elvish Mystic"), 1, MoxfieldDeck.Board.MAIN),
                new MoxfieldDeck.Line(info("Fog"), 1, MoxfieldDeck.Board.SIDEBOARD)));
    }

    /** A fresh player holding an empty deckbox, with an empty card database. */
    static ServerPlayer holding(ItemStack box) {
        ServerPlayer p = host.join();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().setItem(i, ItemStack.EMPTY);
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), box);
        return p;
    }

    /**
     * Skips non-card slots and writes each card stack as name, "x" and count, so empty box slots
     * do not show up in the comparisons.
     */
    static List<String> names(List<ItemStack> slots) {
        return slots.stream().filter(MTGBridge::isCard).map(s -> MTGBridge.cardInfo(s).orElseThrow().name() + "x" + s.getCount()).toList();
    }

    @Test
    void aPartialImportTakesTheOwnedCardsAndSweepsTheOldDeckIntoTheDatabase() {
        ItemStack box = MTGBridge.newDeckbox();
        ServerPlayer p = holding(box);
        // The box starts out holding an old one-card deck, which the import will displace.
        List<ItemStack> old = new ArrayList<>(Deckboxes.layout(List.of(), List.of(card("Giant Growth", 1)), List.of()).orElseThrow());
        MTGBridge.writeDeckbox(host.server, box, "Old", old);
        p.getInventory().setItem(8, card("Llanowar Elves", 2));
        List<ItemStack> db = new ArrayList<>();
        // Two Llanowar Elves sit in the database and two more loose in slot 8, one more than the
        // deck asks for.
        MTGBridge.depositToDatabase(db, card("Llanowar Elves", 2));
        MTGBridge.saveCardDatabase(p, db);

        // The format is not loaded, so the legality check is skipped and comes back empty.
        var r = MoxfieldImporter.assemble(p, box, deck("not_a_loaded_format"), MoxfieldImporter.Mode.PARTIAL);

        assertTrue(r.changed());
        assertEquals(5, r.wanted());
        // All three Llanowar Elves are placed; the Elvish Mystic and the Fog are owned nowhere and
        // reported missing.
        assertEquals(3, r.placed());
        assertEquals(List.of(new DeckAssembly.Missing<>("Elvish Mystic", 1, MoxfieldDeck.Board.MAIN),
                new DeckAssembly.Missing<>("Fog", 1, MoxfieldDeck.Board.SIDEBOARD)), r.missing());
        assertTrue(r.legality().isEmpty());
        MTGBridge.DeckboxRecord now = MTGBridge.readDeckbox(host.server, box);
        assertEquals("Elf Ball", now.name());
        // The box takes the deck's name both in its record and as its displayed name.
        assertEquals("Elf Ball", box.getHoverName().getString());
        assertEquals(3, Deckboxes.toDeckList(now.slots()).mainCount());
        // The database sheet went first and is used up; the last copy came off the loose stack.
        assertEquals(1, p.getInventory().getItem(8).getCount());
        // The database now holds only the old deck's Giant Growth, swept in by the import.
        assertEquals(List.of("Giant Growthx1"), names(MTGBridge.cardDatabase(p)));
    }

    @Test
    void aCompleteImportWithCardsMissingChangesNothing() {
        ItemStack box = MTGBridge.newDeckbox();
        ServerPlayer p = holding(box);
        MTGBridge.writeDeckbox(host.server, box, "Old", Deckboxes.layout(List.of(), List.of(card("Giant Growth", 1)), List.of()).orElseThrow());
        p.getInventory().setItem(8, card("Llanowar Elves", 3));

        var r = MoxfieldImporter.assemble(p, box, deck("not_a_loaded_format"), MoxfieldImporter.Mode.COMPLETE);

        assertFalse(r.changed());
        // Missing cards are not an error: the error is empty and the missing list explains the
        // refusal.
        assertEquals("", r.error());
        assertEquals(2, r.missing().size());
        assertEquals(3, p.getInventory().getItem(8).getCount());
        assertEquals(List.of("Giant Growthx1"), names(MTGBridge.readDeckbox(host.server, box).slots()));
        // Nothing was swept either, since the old deck stays in the box.
        assertTrue(MTGBridge.cardDatabase(p).isEmpty());
        MoxfieldImporter.report(p, deck("x"), r, MoxfieldImporter.Mode.COMPLETE);
        // The report tells the player the import was incomplete, keyed by its translation key.
        assertTrue(p.systemMessages().stream().anyMatch(m -> m.getString().startsWith("renbefen.import.incomplete")));

        // Owning them all, the same import goes through.
        p.getInventory().setItem(9, card("Elvish Mystic", 1));
        p.getInventory().setItem(10, card("Fog", 1));
        assertTrue(MoxfieldImporter.assemble(p, box, deck("not_a_loaded_format"), MoxfieldImporter.Mode.COMPLETE).changed());
        // The complete import used all three loose Llanowar Elves, emptying slot 8.
        assertTrue(p.getInventory().getItem(8).isEmpty());
    }

    @Test
    void importsOwningNothingBehindAnOpenScreenOrTooBigAreRefused() {
        ItemStack box = MTGBridge.newDeckbox();
        ServerPlayer p = holding(box);
        var none = MoxfieldImporter.assemble(p, box, deck("not_a_loaded_format"), MoxfieldImporter.Mode.PARTIAL);
        assertFalse(none.changed());
        assertFalse(none.error().isEmpty());
        // The box has no id afterwards, so it was never written to.
        assertTrue(MTGBridge.deckboxId(box).isEmpty());

        // With a screen open (the card database may be), nothing is gathered.
        p.getInventory().setItem(8, card("Llanowar Elves", 3));
        // Any open container menu blocks the import; a plain chest menu is enough to show it.
        p.containerMenu = new ChestMenu(null, 1, p.getInventory(), p.getEnderChestInventory(), 3);
        var open = MoxfieldImporter.assemble(p, box, deck("not_a_loaded_format"), MoxfieldImporter.Mode.PARTIAL);
        assertFalse(open.changed());
        assertFalse(open.error().isEmpty());
        assertEquals(3, p.getInventory().getItem(8).getCount());
        // Closing the menu lets the remaining test run with no screen open.
        p.closeContainer();

        MoxfieldDeck huge = new MoxfieldDeck("Huge", "h", "", List.of(new MoxfieldDeck.Line(info("Forest"), 100, MoxfieldDeck.Board.MAIN)));
        // Even a free import is refused when a hundred main cards would not fit in the box.
        assertFalse(MoxfieldImporter.assemble(p, box, huge, MoxfieldImporter.Mode.FREE).error().isEmpty());
    }

    @Test
    void aFreeImportConjuresTheListAndDropsTheSideboardWhereTheFormatHasNone() {
        ItemStack box = MTGBridge.newDeckbox();
        ServerPlayer p = holding(box);
        // Commander has no sideboard; the four cards are checked against it (and are no Commander deck).
        var r = MoxfieldImporter.assemble(p, box, deck("commander"), MoxfieldImporter.Mode.FREE);
        assertTrue(r.changed());
        assertEquals(4, r.placed());
        // Commander allows no sideboard, so the Fog is skipped and counted instead of placed.
        assertEquals(1, r.skippedSideboard());
        assertTrue(r.legality().orElseThrow().problems().contains("Deck has 4 cards; Commander needs at least 100."));
        assertTrue(r.legality().orElseThrow().problems().stream().noneMatch(x -> x.contains("sideboard")));
        // Each copy becomes its own stack of one, sorted by name in the box.
        assertEquals(List.of("Elvish Mysticx1", "Llanowar Elvesx1", "Llanowar Elvesx1", "Llanowar Elvesx1"),
                names(MTGBridge.readDeckbox(host.server, box).slots()));
    }
}
