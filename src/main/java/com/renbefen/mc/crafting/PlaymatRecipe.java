/*
 * A crafting recipe that turns one card plus one wool carpet into a silk playmat. The playmat's
 * design records the card's set and collector number, its name and whether it is foil. `matches`
 * and `assemble` both find the card through `card`, and `getRemainingItems` leaves one of each
 * card in its slot, so the card is not used up.
 */
package com.renbefen.mc.crafting;

import com.mojang.serialization.MapCodec;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.duel.DuelCopies;
import com.renbefen.mc.item.PlaymatDesign;
import com.renbefen.mc.registry.ModDataComponents;
import com.renbefen.mc.registry.ModItems;

import java.util.Locale;

import net.minecraft.core.NonNullList;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * The silk playmat: one card and one wool carpet; the card is handed back.
 */
public class PlaymatRecipe extends CustomRecipe {

    /**
     * One shared instance; the unit codecs mean nothing about the recipe is stored or sent beyond
     * its type.
     */
    public static final PlaymatRecipe INSTANCE = new PlaymatRecipe();
    public static final RecipeSerializer<PlaymatRecipe> SERIALIZER =
            new RecipeSerializer<>(MapCodec.unit(INSTANCE), StreamCodec.unit(INSTANCE));

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The total of two ingredients rules out anything else in the grid besides the one card
        // and one carpet.
        return !card(input).isEmpty() && carpets(input) == 1 && input.ingredientCount() == 2;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        ItemStack card = card(input);
        if (card.isEmpty()) return ItemStack.EMPTY;
        // A card whose info can't be read crafts nothing.
        return MTGBridge.cardInfo(card).map(info -> {
            ItemStack mat = new ItemStack(ModItems.SILK_PLAYMAT.get());
            // For example, set "LEA" with number "161" gives "lea/161"; if either is missing, the
            // art key is empty.
            String art = info.set() != null && info.collectorNumber() != null
                    ? info.set().toLowerCase(Locale.ROOT) + "/" + info.collectorNumber()
                    : "";
            mat.set(ModDataComponents.PLAYMAT.get(),
                    new PlaymatDesign(art, info.name(), MTGBridge.isFoil(card)));
            return mat;
        }).orElse(ItemStack.EMPTY);
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> out =
                NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) {
            ItemStack s = input.getItem(i);
            // Each card comes back with a count of one in its own slot, offsetting the one that
            // crafting consumes.
            if (MTGBridge.isCard(s)) out.set(i, s.copyWithCount(1));
        }
        return out;
    }

    /** The one card in the grid besides carpets; a duel copy doesn't count. */
    private static ItemStack card(CraftingInput input) {
        // Returns empty as soon as it sees a non-card that isn't a carpet, a duel copy, or a
        // second card.
        ItemStack found = ItemStack.EMPTY;
        for (int i = 0; i < input.size(); i++) {
            ItemStack s = input.getItem(i);
            if (s.isEmpty() || s.is(ItemTags.WOOL_CARPETS)) continue;
            if (!MTGBridge.isCard(s) || DuelCopies.isCopy(s) || !found.isEmpty()) {
                return ItemStack.EMPTY;
            }
            found = s;
        }
        return found;
    }

    private static int carpets(CraftingInput input) {
        int n = 0;
        for (int i = 0; i < input.size(); i++)
            if (input.getItem(i).is(ItemTags.WOOL_CARPETS)) n++;
        return n;
    }

    @Override
    public RecipeSerializer<PlaymatRecipe> getSerializer() {
        return SERIALIZER;
    }
}
