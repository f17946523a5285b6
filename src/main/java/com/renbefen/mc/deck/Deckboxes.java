/*
 * Finds the deckbox items in a player's inventory, reads their slots through MTGBridge, and turns
 * them into DeckList values for DeckValidator. The slots follow a fixed layout: 0-98 hold the main
 * deck, 99 a bundle with the sideboard, and 100-101 the commanders. toDeckList reads this layout
 * and layout writes it. carried lists decks with the hand slots first, and held, legalFor and
 * pickFor all build on that order. cardsOwned separately counts loose cards plus the cards stored
 * inside deckboxes.
 */
package com.renbefen.mc.deck;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.format.GameFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;

/** Finds the deckboxes a player carries and turns them into validatable decks. */
public final class Deckboxes {

    private Deckboxes() {}

    /** A deckbox held by the player: where it is, what it is called, and what it holds. */
    public record Deck(ItemStack item, int inventorySlot, MTGBridge.DeckboxRecord record) {

        public String name() {
            // Uses the hover name, so a custom name shows when the stack has one.
            return item.getHoverName().getString();
        }

        /** The deck shaped for the validator: commander, main and sideboard. */
        public DeckList toDeckList() {
            return Deckboxes.toDeckList(record.slots());
        }

        /** The 99 main-deck card items, one per copy. */
        public List<ItemStack> mainCards() {
            List<ItemStack> out = new ArrayList<>();
            // Reads slots 0 to 98 with no size check, so record.slots() must have at least 99
            // entries; a stack of 3 becomes three single-count copies.
            for (int i = 0; i < MTGBridge.DECKBOX_MAIN_SLOTS; i++) {
                ItemStack s = record.slots().get(i);
                if (MTGBridge.isCard(s)) {
                    for (int n = 0; n < s.getCount(); n++) out.add(s.copyWithCount(1));
                }
            }
            return out;
        }
    }

    /**
     * Cards the player owns across their whole inventory and ender chest, counting
     * the copies filed inside their deckboxes. Each deckbox id is counted once.
     */
    public static int cardsOwned(ServerPlayer player) {
        int n = 0;
        List<ItemStack> stacks = new ArrayList<>();
        var inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) stacks.add(inv.getItem(i));
        var ender = player.getEnderChestInventory();
        for (int i = 0; i < ender.getContainerSize(); i++) stacks.add(ender.getItem(i));

        // The key is the deckbox UUID when there is one, otherwise the stack itself, so two stacks
        // with the same id (say one in the inventory and one in the ender chest) add their
        // contents only once.
        java.util.Set<Object> counted = new java.util.HashSet<>();
        for (ItemStack s : stacks) {
            if (MTGBridge.isCard(s)) {
                n += s.getCount();
            } else if (MTGBridge.isDeckbox(s) && counted.add(
                    MTGBridge.deckboxId(s).<Object>map(o -> o).orElse(s))) {
                // Goes through toDeckList, so commanders and the sideboard bundle's contents are
                // counted as well as the main deck.
                var d = toDeckList(MTGBridge.readDeckbox(player.level().getServer(), s).slots());
                for (var e : d.commanders()) n += e.qty();
                for (var e : d.main()) n += e.qty();
                for (var e : d.sideboard()) n += e.qty();
            }
        }
        return n;
    }

    /** Every deckbox in the player's inventory, held slot first, ender chest excluded. */
    public static List<Deck> carried(ServerPlayer player) {
        var inv = player.getInventory();
        List<Integer> order = new ArrayList<>();
        // The item in the hand comes first.
        order.add(inv.getSelectedSlot());
        // After the selected slot comes slot 40, then every other index in order; contains keeps
        // each slot once, so with slot 3 selected the order is 3, 40, 0, 1, 2, 4, and so on.
        order.add(40); // vanilla offhand
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (!order.contains(i)) order.add(i);
        }

        List<Deck> out = new ArrayList<>();
        for (int slot : order) {
            // Drops slot 40 when the inventory is smaller than that.
            if (slot >= inv.getContainerSize()) continue;
            ItemStack s = inv.getItem(slot);
            if (MTGBridge.isDeckbox(s)) {
                out.add(new Deck(s, slot, MTGBridge.readDeckbox(player.level().getServer(), s)));
            }
        }
        return out;
    }

    /**
     * carried puts the selected slot before slot 40, so a deckbox in the main hand wins over one
     * in the offhand.
     */
    public static Optional<Deck> held(ServerPlayer player) {
        List<Deck> all = carried(player);
        return all.stream()
                .filter(d -> d.inventorySlot() == player.getInventory().getSelectedSlot()
                        || d.inventorySlot() == 40)
                .findFirst();
    }

    /** Decks from the player's inventory that are legal in the given format. */
    public static List<Deck> legalFor(ServerPlayer player, GameFormat format) {
        // Validates every carried deck, so the cost grows with the number of deckboxes.
        return carried(player).stream()
                .filter(d -> DeckValidator.validate(d.toDeckList(), format).legal())
                .toList();
    }

    /**
     * What the player is carrying for a game. Either a legal deck, or, when they
     * carry decks but none legal, the one that came closest with its validation result.
     */
    public record Pick(Optional<Deck> legal, Optional<Deck> closest,
            Optional<DeckValidator.Result> closestResult, int carried) {}

    /**
     * Returns at the first legal deck in carried order, so a deck in hand is preferred. Otherwise
     * it keeps the deck with the fewest problems, and the strict < keeps the earlier deck on a
     * tie. With no decks, both Optionals are empty and carried is 0.
     */
    public static Pick pickFor(ServerPlayer player, GameFormat format) {
        List<Deck> all = carried(player);
        Deck best = null;
        DeckValidator.Result bestResult = null;
        for (Deck d : all) {
            var r = DeckValidator.validate(d.toDeckList(), format);
            if (r.legal()) {
                return new Pick(Optional.of(d), Optional.empty(), Optional.empty(), all.size());
            }
            if (bestResult == null || r.problems().size() < bestResult.problems().size()) {
                best = d;
                bestResult = r;
            }
        }
        return new Pick(Optional.empty(), Optional.ofNullable(best),
                Optional.ofNullable(bestResult), all.size());
    }

    /**
     * Shapes the deckbox slots as the validator wants them: slots 0-98 are the 99,
     * slots 100-101 the commanders, slot 99 the sideboard bundle. Slot 99 cannot go
     * through {@link #entries} on its own, it is a bundle and would read as nothing.
     */
    public static DeckList toDeckList(List<ItemStack> slots) {
        List<ItemStack> main = new ArrayList<>();
        List<ItemStack> commanders = new ArrayList<>();
        // The size checks let a shorter slot list pass without error.
        for (int i = 0; i < MTGBridge.DECKBOX_MAIN_SLOTS && i < slots.size(); i++) main.add(slots.get(i));
        // Commanders are read only when all 102 slots exist; empty slots go into entries, which
        // skips any stack for which cardInfo is empty.
        if (slots.size() > MTGBridge.DECKBOX_PARTNER_SLOT) {
            commanders.add(slots.get(MTGBridge.DECKBOX_COMMANDER_SLOT));
            commanders.add(slots.get(MTGBridge.DECKBOX_PARTNER_SLOT));
        }
        // Slot 99 is unpacked into its bundled cards before merging; with fewer slots the
        // sideboard is empty.
        List<ItemStack> side = slots.size() > MTGBridge.DECKBOX_BUNDLE_SLOT
                ? bundleCards(slots.get(MTGBridge.DECKBOX_BUNDLE_SLOT)) : List.of();
        return new DeckList(entries(commanders), entries(main), entries(side));
    }

    /** Card stacks to counted entries, read from the bridge. */
    public static List<DeckList.Entry> entries(List<ItemStack> stacks) {
        Map<String, DeckList.Entry> merged = new LinkedHashMap<>();
        for (ItemStack s : stacks) {
            var c = MTGBridge.cardInfo(s);
            if (c.isEmpty()) continue;
            var info = c.get();
            // The key joins name, set and collector number, so different printings stay separate
            // while stacks of the same printing merge; a stack of 2 and a stack of 1 become one
            // entry with qty 3. LinkedHashMap keeps the order each key was first seen.
            String key = info.name() + "|" + info.set() + "|" + info.collectorNumber();
            merged.merge(key, new DeckList.Entry(info, s.getCount()),
                    (a, b) -> new DeckList.Entry(a.card(), a.qty() + b.qty()));
        }
        return new ArrayList<>(merged.values());
    }

    /** The cards inside a sideboard bundle. */
    public static List<ItemStack> bundleCards(ItemStack bundle) {
        // An empty stack, or one without the bundle component, gives an empty sideboard.
        var contents = bundle.isEmpty() ? null : bundle.get(DataComponents.BUNDLE_CONTENTS);
        if (contents == null) return List.of();
        // Works on copies of the contents and drops anything that is not a card.
        return contents.itemCopyStream().filter(MTGBridge::isCard).toList();
    }

    /**
     * The sideboard bundle.
     *
     * <p>A bundle's contents are {@code List<ItemStackTemplate>}, not stacks, so it cannot be
     * assembled stack by stack and must be given to the component whole.
     */
    public static ItemStack bundleOf(List<ItemStack> cards) {
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        // Empty stacks are dropped because fromNonEmptyStack needs a non-empty stack.
        List<net.minecraft.world.item.ItemStackTemplate> items = cards.stream()
                .filter(s -> !s.isEmpty())
                .map(net.minecraft.world.item.ItemStackTemplate::fromNonEmptyStack)
                .toList();
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(items));
        return bundle;
    }

    /** Builds the 102 slots, with the main deck alphabetical so it is browsable. */
    public static Optional<List<ItemStack>> layout(List<ItemStack> commanders,
            List<ItemStack> main, List<ItemStack> side) {
        // Returns empty for more than 99 main cards or more than 2 commanders; the sideboard has
        // no limit here.
        if (main.size() > MTGBridge.DECKBOX_MAIN_SLOTS || commanders.size() > 2) {
            return Optional.empty();
        }
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < MTGBridge.DECKBOX_SIZE; i++) slots.add(ItemStack.EMPTY);

        List<ItemStack> sorted = new ArrayList<>(main);
        // Sorts by display name; List.sort is stable, so cards with the same name keep their input
        // order.
        sorted.sort(Comparator.comparing(s -> s.getHoverName().getString()));
        for (int i = 0; i < sorted.size(); i++) slots.set(i, sorted.get(i));

        if (!commanders.isEmpty()) slots.set(MTGBridge.DECKBOX_COMMANDER_SLOT, commanders.get(0));
        if (commanders.size() > 1) slots.set(MTGBridge.DECKBOX_PARTNER_SLOT, commanders.get(1));
        // Slot 99 gets a bundle only when there is a sideboard; otherwise it stays EMPTY, which
        // bundleCards reads as no sideboard.
        if (!side.isEmpty()) slots.set(MTGBridge.DECKBOX_BUNDLE_SLOT, bundleOf(side));
        return Optional.of(slots);
    }
}
