/*
 * Calls PlaymatRecipe directly on 3 by 3 crafting grids built by grid(). A real card and one white
 * carpet give a silk playmat whose design is the card's art and name. The card comes back as a
 * remainder while the carpet is used up, and a foil card gives a foil mat. Two cards, two carpets,
 * a card alone, an extra item, or a marked duel copy do not match.
 */
package com.renbefen.mc.crafting;

import com.renbefen.host.ModHost;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.duel.DuelCopies;
import com.renbefen.mc.item.PlaymatDesign;
import com.renbefen.mc.registry.ModDataComponents;
import com.renbefen.mc.registry.ModItems;
import com.renbefen.mc.registry.ModRecipes;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

import static org.junit.jupiter.api.Assertions.*;

class PlaymatRecipeTest {

    /** A wool carpet, as the game's data packs tag it. */
    static Item carpet() {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("white_carpet"));
    }

    static ItemStack card(String name) {
        return MTGBridge.buildCard(new CardInfo(name, "TCR", "42", "Creature — Dragon", Set.of("R"), Map.of(), 0, "rare"));
    }

    /**
     * The given stacks fill the grid from the first slot, and the rest are empty.
     */
    static CraftingInput grid(ItemStack... items) {
        List<ItemStack> all = new java.util.ArrayList<>(Arrays.asList(items));
        while (all.size() < 9) all.add(ItemStack.EMPTY);
        return CraftingInput.of(3, 3, all);
    }

    @Test
    void aCardOnACarpetMakesASilkPlaymatOfItsArtAndTheCardIsHandedBack() {
        // The returned host is unused; it is brought up before the registry entries are read.
        ModHost.get();
        PlaymatRecipe recipe = PlaymatRecipe.INSTANCE;
        assertSame(ModRecipes.SILK_PLAYMAT.get(), recipe.getSerializer());
        ItemStack dragon = card("Mat Dragon");
        // With slot 0 empty, the card is at slot 1 and the carpet at slot 2. matches is given a
        // null level.
        CraftingInput in = grid(ItemStack.EMPTY, dragon, new ItemStack(carpet()));
        assertTrue(recipe.matches(in, null));
        ItemStack mat = recipe.assemble(in);
        assertTrue(mat.is(ModItems.SILK_PLAYMAT.get()));
        assertEquals(new PlaymatDesign("tcr/42", "Mat Dragon", false), mat.get(ModDataComponents.PLAYMAT.get()));
        // Remainders follow the grid slots: the card returns at 1, and the carpet's slot 2 comes
        // back empty.
        var left = recipe.getRemainingItems(in);
        assertEquals("Mat Dragon", MTGBridge.cardInfo(left.get(1)).orElseThrow().name());
        assertTrue(left.get(2).isEmpty());

        assertTrue(recipe.assemble(grid(MTGBridge.foil(card("Shiny Dragon")), new ItemStack(carpet())))
                .get(ModDataComponents.PLAYMAT.get()).foil());
    }

    @Test
    void itTakesExactlyOneRealCardAndOneCarpet() {
        ModHost.get();
        PlaymatRecipe recipe = PlaymatRecipe.INSTANCE;
        ItemStack rug = new ItemStack(carpet());
        assertFalse(recipe.matches(grid(card("A"), card("B"), rug), null));
        assertFalse(recipe.matches(grid(card("A"), rug, new ItemStack(carpet())), null));
        assertFalse(recipe.matches(grid(card("A")), null));
        assertFalse(recipe.matches(grid(card("A"), rug, new ItemStack(ModItems.SOL_RING.get())), null));
        assertFalse(recipe.matches(grid(DuelCopies.mark(card("A")), rug), null));
        // Even called directly, assemble gives an empty stack for a duel copy.
        assertTrue(recipe.assemble(grid(DuelCopies.mark(card("A")), rug)).isEmpty());
    }
}
