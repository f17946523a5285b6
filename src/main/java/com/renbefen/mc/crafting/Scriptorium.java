/*
 * Holds the static crafting verbs of the scriptorium, which work directly on a server player's
 * inventory: shredding turns one card into coloured mana dust, and transmuting spends dust and
 * paper for a random card of one colour. Each verb has a variant that returns an Outcome, for
 * callers that show the message themselves, and a wrapper that sends the message and returns only
 * the success flag. Colour codes key both the DUST names and the registered dust items, and
 * dustItem and dustColor convert between codes and items. Transmutation draws from poolFor,
 * weighted by ScriptoriumInfluence when a position is given.
 */
package com.renbefen.mc.crafting;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.cards.CardPool;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.DuelCopies;
import com.renbefen.mc.registry.ModRegistries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.ToDoubleFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredItem;

import org.jspecify.annotations.Nullable;

/**
 * The Scriptorium is where cards meet mana: shredding a card into dust, and
 * transmuting dust and paper back into cards. Rolls made at a scriptorium are
 * weighted by nearby influences (see {@link ScriptoriumInfluence}).
 */
public final class Scriptorium {
    private Scriptorium() {
    }

    /** A crafting verb's result: success plus the message to show the player. */
    public record Outcome(boolean ok, Component message) {
    }

    /** Dust spent on one transmutation. */
    public static final int TRANSMUTE_COST = 8;
    /** Dust name for each colour code. */
    public static final Map<String, String> DUST = ScriptoriumValues.DUST;

    /** What shredding one card yields — see {@link ScriptoriumValues#dustFor}. */
    public static Map<String, Integer> dustFor(final CardInfo card) {
        return ScriptoriumValues.dustFor(card);
    }

    /** e.g. "2 Blue, 1 Red mana dust". */
    static String describe(final Map<String, Integer> dust) {
        final List<String> parts = new ArrayList<>();
        // Parts follow the map's iteration order, so a LinkedHashMap keeps the caller's order.
        dust.forEach((c, n) -> parts.add(n + " " + DUST.get(c)));
        return String.join(", ", parts) + " mana dust";
    }

    /** Shreds the held card into mana dust and tells the player what it yielded. */
    public static boolean shred(final ServerPlayer p, final ItemStack card) {
        final Outcome o = shredding(p, card);
        p.sendSystemMessage(o.message());
        return o.ok();
    }

    public static Outcome shredding(final ServerPlayer p, final ItemStack card) {
        // Non-card items never reach cardInfo, and a card whose info can't be read is refused the
        // same way.
        final Optional<CardInfo> info = MTGBridge.isCard(card) ? MTGBridge.cardInfo(card) : Optional.empty();
        if (info.isEmpty()) {
            return new Outcome(false, Component.translatable("renbefen.scriptorium.not_a_card")
                    .withStyle(ChatFormatting.RED));
        }
        // Checked before any change, so a refused copy keeps its count.
        if (DuelCopies.isCopy(card)) {
            return new Outcome(false, Component.translatable("renbefen.scriptorium.copy")
                    .withStyle(ChatFormatting.RED));
        }
        final Map<String, Integer> dust = dustFor(info.get());
        // A card worth no dust is refused and not consumed.
        if (dust.isEmpty()) {
            return new Outcome(false, Component.translatable("renbefen.scriptorium.worthless", card.getHoverName())
                    .withStyle(ChatFormatting.GRAY));
        }
        // The name is captured before shrinking, because shrinking the last card leaves an empty
        // stack behind for the message.
        final Component name = card.getHoverName().copy();
        card.shrink(1);
        // One stack per colour; give drops whatever the inventory can't hold.
        dust.forEach((c, n) -> give(p, new ItemStack(dustItem(c), n)));
        return new Outcome(true, Component.translatable("renbefen.scriptorium.shredded", name, describe(dust))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Spends {@link #TRANSMUTE_COST} of one colour of dust for a random card of that colour. */
    public static boolean transmute(final ServerPlayer p, final ItemStack dust, final String color, final Random rng) {
        // Passes the held stack as the dust source and no position, so the roll is unweighted.
        final Outcome o = transmuting(p, color, rng, dust, null);
        p.sendSystemMessage(o.message());
        return o.ok();
    }

    /**
     * Turns {@link #TRANSMUTE_COST} dust of a colour and one paper into a random
     * card of that colour. The dust comes from {@code from} when given, else from
     * the inventory; with {@code at}, influences around it weight the roll.
     */
    public static Outcome transmuting(
            final ServerPlayer p,
            final String color,
            final Random rng,
            final @Nullable ItemStack from,
            final @Nullable BlockPos at) {
        // Without a position every card weighs 1.0, giving an even draw.
        final ToDoubleFunction<CardInfo> weights = at == null
                ? c -> 1.0D
                : ScriptoriumInfluence.weights(p.level(), at, color);

        int paperSlot = -1;
        // Scans the whole inventory container, not only the non-equipment slots, and uses the
        // first paper found.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(Items.PAPER)) {
                paperSlot = i;
                break;
            }
        }
        if (!DUST.containsKey(color)) {
            // An unknown colour code fails before anything is counted or taken, and the message is
            // just the raw code.
            return new Outcome(false, Component.literal(color));
        }
        // When from is given, only that stack's count is checked, not other dust elsewhere in the
        // inventory.
        final int have = from != null ? from.getCount() : count(p, dustItem(color));
        if (have >= TRANSMUTE_COST && paperSlot >= 0) {
            final Optional<CardInfo> card = poolFor(color).pickWeighted(rng, weights);
            // The card is picked before anything is consumed, so an empty pool costs nothing.
            if (card.isEmpty()) {
                return new Outcome(false, Component.translatable("renbefen.scriptorium.no_cards", DUST.get(color))
                        .withStyle(ChatFormatting.RED));
            }
            if (from != null) {
                // Costs are taken only after both checks pass: TRANSMUTE_COST dust from the source
                // and one paper from the slot found above.
                from.shrink(TRANSMUTE_COST);
            } else {
                take(p, dustItem(color), TRANSMUTE_COST);
            }
            p.getInventory().getItem(paperSlot).shrink(1);
            final ItemStack made = MTGBridge.buildCard(card.get());

            Component told = Component.translatable("renbefen.scriptorium.transmuted", DUST.get(color), made.getHoverName().copy())
                    .withStyle(ChatFormatting.LIGHT_PURPLE);
            give(p, made);
            // Under a full moon with open sky above, a second card.
            if (p.level() instanceof ServerLevel level
                    && level.isDarkOutside()
                    && level.getMoonBrightness(p.blockPosition()) >= 1.0F
                    && level.canSeeSky(p.blockPosition().above())) {
                // The bonus card uses the same pool and weights, and when one is made its message
                // replaces the first.
                final Optional<ItemStack> extra = poolFor(color).pickWeighted(rng, weights).map(MTGBridge::buildCard);
                if (extra.isPresent()) {
                    told = Component.translatable("renbefen.scriptorium.full_moon", extra.get().getHoverName().copy())
                            .withStyle(ChatFormatting.AQUA);
                    give(p, extra.get());
                }
            }
            return new Outcome(true, told);
        }
        return new Outcome(false, Component.translatable("renbefen.scriptorium.need", TRANSMUTE_COST, DUST.get(color))
                .withStyle(ChatFormatting.RED));
    }

    public static int count(final ServerPlayer p, final Item item) {
        int n = 0;
        // count and take cover only the non-equipment slots, unlike the paper scan in transmuting.
        final NonNullList<ItemStack> items = p.getInventory().getNonEquipmentItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).is(item)) {
                n += items.get(i).getCount();
            }
        }
        return n;
    }

    static void take(final ServerPlayer p, final Item item, int n) {
        final NonNullList<ItemStack> items = p.getInventory().getNonEquipmentItems();
        // Takes from stacks in slot order until n is met; if fewer exist it takes all of them and
        // does not report the shortfall.
        for (int i = 0; i < items.size() && n > 0; i++) {
            final ItemStack s = items.get(i);
            if (s.is(item)) {
                final int t = Math.min(n, s.getCount());
                s.shrink(t);
                n -= t;
            }
        }
    }

    /** A synthetic pool of every known card of a colour ("C" for colourless), one per name. */
    static CardPool poolFor(final String color) {
        final Map<String, CardInfo> byName = new LinkedHashMap<>();
        for (final CardPool pool : RenbefenData.cardPools().values()) {
            for (final CardInfo c : pool.cards()) {
                // "C" selects cards with an empty colour identity; any other code selects every
                // card whose identity includes it, so a multi-colour card sits in several pools.
                final boolean fits = color.equals("C") ? c.colorIdentity().isEmpty() : c.colorIdentity().contains(color);
                if (fits) {
                    // The first card seen for a name wins, following the order of cardPools values
                    // and of each pool's cards.
                    byName.putIfAbsent(c.name(), c);
                }
            }
        }
        // Rebuilt on every call, so it reflects the current card pools.
        return new CardPool("transmute_" + color, color, List.copyOf(byName.values()));
    }

    public static Item dustItem(final String color) {
        // Expects a colour code present in MANA_DUST.
        return ModRegistries.MANA_DUST.get(color).get();
    }

    /** The dust colour a stack is, if it is any dust. */
    public static Optional<String> dustColor(final ItemStack stack) {
        // Returns the first registered colour whose item the stack is.
        for (final Map.Entry<String, DeferredItem<Item>> e : ModRegistries.MANA_DUST.entrySet()) {
            if (stack.is(e.getValue().get())) {
                return Optional.of(e.getKey());
            }
        }
        return Optional.empty();
    }

    private static void give(final ServerPlayer p, final ItemStack s) {
        // Whatever the inventory doesn't take is dropped at the player.
        if (!p.getInventory().add(s)) {
            p.drop(s, false);
        }
    }
}
