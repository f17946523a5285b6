/*
 * Crafts with a joined player on ModHost's crafting table, using slot helpers from ForgingTest and
 * the card and carpet from PlaymatRecipeTest. A book and a feather give a journal and use one of
 * two feathers. A card with a feather makes nothing and keeps both, and a card on a carpet gives a
 * silk playmat, uses the carpet and returns the card.
 */
package com.renbefen.mc.crafting;

import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.item.PlaymatDesign;
import com.renbefen.mc.registry.ModDataComponents;
import com.renbefen.mc.registry.ModItems;
import org.junit.jupiter.api.Test;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import static org.junit.jupiter.api.Assertions.*;

/** The shipped recipes, read through their registered serializers and crafted through the host's crafting table. */
class CraftingTableTest {

    @Test
    void aJournalIsCraftedFromItsRecipeAndASilkPlaymatFromACardOnACarpet() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        // Counting first keeps the journal check relative to what the player already holds.
        int journals = ForgingTest.count(p, ModItems.JOURNAL.get());
        int book = ForgingTest.give(p, new ItemStack(Items.BOOK)), feather = ForgingTest.give(p, new ItemStack(Items.FEATHER, 2));
        assertTrue(host.craft(p, book, feather).is(ModItems.JOURNAL.get()));
        assertEquals(journals + 1, ForgingTest.count(p, ModItems.JOURNAL.get()));
        assertEquals(0, ForgingTest.count(p, Items.BOOK));
        assertEquals(1, ForgingTest.count(p, Items.FEATHER));

        int card = ForgingTest.give(p, PlaymatRecipeTest.card("Mat Dragon"));
        // feather still names that slot, now holding one feather.
        assertTrue(host.craft(p, card, feather).isEmpty());          // no recipe: the items stay
        assertEquals(1, ForgingTest.count(p, Items.FEATHER));
        int rug = ForgingTest.give(p, new ItemStack(PlaymatRecipeTest.carpet()));
        ItemStack mat = host.craft(p, card, rug);
        // "tcr/42" comes from the card's set TCR, lower-cased, and its number 42.
        assertEquals(new PlaymatDesign("tcr/42", "Mat Dragon", false), mat.get(ModDataComponents.PLAYMAT.get()));
        assertEquals(1, ForgingTest.count(p, ModItems.SILK_PLAYMAT.get()));
        assertEquals(0, ForgingTest.count(p, PlaymatRecipeTest.carpet()));
        assertEquals(List.of("Mat Dragon"), ForgingTest.cards(p).stream().filter(n -> n.equals("Mat Dragon")).toList());   // handed back
    }
}
