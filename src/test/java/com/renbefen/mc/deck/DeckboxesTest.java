/*
 * Tests how Deckboxes reads a held deckbox, picks a deck for a format, lays cards out in a box and
 * counts owned cards, all against the running mod host. A four-card Commander format keeps legal
 * test decks small enough to build by hand. Helper methods make cards and write real deckboxes
 * through MTGBridge, so each check goes through the same storage the mod uses. Tests that need a
 * player join a new one, and most clear its inventory first so only the boxes placed by the test
 * are carried.
 */
package com.renbefen.mc.deck;

import com.google.gson.JsonParser;
import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.format.FormatRegistry;
import com.renbefen.mc.core.format.GameFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import static org.junit.jupiter.api.Assertions.*;

class DeckboxesTest {

    /** Four cards counting the commander, no sideboard beyond one card. */
    static final GameFormat TINY_COMMANDER = FormatRegistry.parse("test_deck_tiny_commander", JsonParser.parseString(
            "{\"deck_size\":{\"min\":4,\"max\":4},\"sideboard_max\":1,\"command_zone\":{}}").getAsJsonObject());
    /**
     * Fetched once before all tests and shared by them.
     */
    static ModHost host;

    @BeforeAll
    static void start() {
        host = ModHost.get();
    }

    /**
     * The collector number is the length of the name, so two cards with the same name are the same
     * printing and merge, e.g. both "Llanowar Elves" get number "14"; an empty colour makes the
     * card colourless.
     */
    static ItemStack card(String name, String color) {
        return MTGBridge.buildCard(new CardInfo(name, "tst", name.length() + "", "Creature — Elf",
                color.isEmpty() ? Set.of() : Set.of(color), Map.of(), 0, "common"));
    }

    /** A deckbox holding these boards, laid out as the mod lays them out. */
    static ItemStack box(String name, List<ItemStack> commanders, List<ItemStack> main, List<ItemStack> side) {
        ItemStack box = MTGBridge.newDeckbox();
        box.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        // The layout's orElseThrow fails the test if the boards do not fit in a box.
        MTGBridge.writeDeckbox(host.server, box, name, Deckboxes.layout(commanders, main, side).orElseThrow());
        return box;
    }

    /**
     * One commander, three main cards and one sideboard card, all green: exactly the four cards
     * and one sideboard card TINY_COMMANDER allows.
     */
    static ItemStack legalBox() {
        return box("Elves", List.of(card("Ezuri", "G")),
                List.of(card("Llanowar Elves", "G"), card("Llanowar Elves", "G"), card("Elvish Mystic", "G")),
                List.of(card("Fog", "G")));
    }

    @Test
    void theDeckboxInHandIsReadAsALegalDeck() {
        ServerPlayer p = host.join();
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), legalBox());

        Deckboxes.Deck held = Deckboxes.held(p).orElseThrow();
        assertEquals("Elves", held.name());
        DeckList list = held.toDeckList();
        assertEquals(1, list.commanderCount());
        assertEquals(3, list.mainCount());
        assertEquals(2, list.main().size(), "same printings merge into one entry");
        assertEquals(1, list.sideCount());
        // Unlike main(), which merges equal printings, mainCards() has one stack per copy.
        assertEquals(3, held.mainCards().size());

        Deckboxes.Pick pick = Deckboxes.pickFor(p, TINY_COMMANDER);
        // The picked legal deck is the very stack in hand, not a copy.
        assertSame(held.item(), pick.legal().orElseThrow().item());
        assertEquals(1, Deckboxes.legalFor(p, TINY_COMMANDER).size());
    }

    @Test
    void pickForPrefersTheHandThenALegalDeckThenTheClosest() {
        ServerPlayer p = host.join();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().setItem(i, ItemStack.EMPTY);
        // Off-colour main card: one problem. No commander and too small: more problems.
        ItemStack oneProblem = box("Off colour", List.of(card("Ezuri", "G")),
                List.of(card("Llanowar Elves", "G"), card("Elvish Mystic", "G"), card("Shock", "R")), List.of());
        // No commander and only one red card, so this box breaks several rules at once.
        ItemStack manyProblems = box("Scraps", List.of(), List.of(card("Shock", "R")), List.of());
        p.getInventory().setItem(5, manyProblems);
        p.getInventory().setItem(7, oneProblem);
        Deckboxes.Pick pick = Deckboxes.pickFor(p, TINY_COMMANDER);
        assertTrue(pick.legal().isEmpty());
        // With no legal deck, the box with the fewest problems is offered as the closest one.
        assertSame(oneProblem, pick.closest().orElseThrow().item());
        assertEquals(1, pick.closestResult().orElseThrow().problems().size());
        // Both boxes count as carried, even though neither is legal.
        assertEquals(2, pick.carried());
        assertTrue(Deckboxes.held(p).isEmpty());

        ItemStack legalLater = legalBox(), legalInOffhand = legalBox();
        p.getInventory().setItem(9, legalLater);
        // Once any legal box is carried, it wins over a closest one.
        assertSame(legalLater, Deckboxes.pickFor(p, TINY_COMMANDER).legal().orElseThrow().item());
        p.getInventory().setItem(40, legalInOffhand);
        // Slot 40 is the offhand, which counts as the hand, so this box wins over the legal one in
        // slot 9.
        assertSame(legalInOffhand, Deckboxes.pickFor(p, TINY_COMMANDER).legal().orElseThrow().item());
        assertSame(legalInOffhand, Deckboxes.held(p).orElseThrow().item());
    }

    @Test
    void layoutSortsTheMainDeckAndRefusesWhatDoesNotFit() {
        List<ItemStack> main = new ArrayList<>(List.of(card("Zombie", ""), card("Angel", ""), card("Merfolk", "")));
        // Two commanders are given, so the second goes into the partner slot.
        List<ItemStack> slots = Deckboxes.layout(List.of(card("A", ""), card("B", "")), main, List.of(card("Fog", ""))).orElseThrow();
        assertEquals(MTGBridge.DECKBOX_SIZE, slots.size());
        // The main deck is sorted by name, whatever order it was given in.
        assertEquals(List.of("Angel", "Merfolk", "Zombie"), slots.subList(0, 3).stream().map(s -> s.getHoverName().getString()).toList());
        assertEquals("B", slots.get(MTGBridge.DECKBOX_PARTNER_SLOT).getHoverName().getString());
        assertEquals(List.of("Fog"), Deckboxes.bundleCards(slots.get(MTGBridge.DECKBOX_BUNDLE_SLOT)).stream()
                .map(s -> s.getHoverName().getString()).toList());
        // A hundred main cards do not fit, and three commanders are refused as well.
        assertTrue(Deckboxes.layout(List.of(), Collections.nCopies(100, card("Forest", "")), List.of()).isEmpty());
        assertTrue(Deckboxes.layout(List.of(card("A", ""), card("B", ""), card("C", "")), List.of(), List.of()).isEmpty());
        // Even with nothing to store, the bundle slot is present and empty.
        assertTrue(Deckboxes.layout(List.of(), List.of(), List.of()).orElseThrow().get(MTGBridge.DECKBOX_BUNDLE_SLOT).isEmpty());
    }

    @Test
    void cardsOwnedCountsLooseCardsAndEachDeckboxOnce() {
        ServerPlayer p = host.join();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().setItem(i, ItemStack.EMPTY);
        ItemStack box = legalBox();
        p.getInventory().setItem(3, box);
        // A copy of the same box in the ender chest adds nothing to the count.
        p.getEnderChestInventory().setItem(0, box.copy());
        p.getInventory().setItem(4, card("Fog", "G").copyWithCount(2));
        // 5 in the deckbox (commander, three main, one in the sideboard bundle) and 2 loose.
        assertEquals(7, Deckboxes.cardsOwned(p));
    }
}
