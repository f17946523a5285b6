/*
 * Keeps a per-player collection of cards keyed by card name and uses it for paid reprints. A
 * player tick hook scans the main inventory and offhand every 100 ticks and passes each stack to
 * collect. collect adds only names not seen before, replacing the stored map with a new one, while
 * still reporting every card to Atlases. reprint looks the card up by name, checks paper and every
 * dust cost before taking anything, and then builds the card, dropping it when the inventory is
 * full. The CARD codec stores CardInfo with optional fields defaulted and null strings written as
 * empty ones.
 */
package com.renbefen.mc.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.progress.Atlases;
import com.renbefen.mc.registry.ModAttachments;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * What each player has laid eyes on. A card enters that player's collection when it passes through their
 * hands — into the inventory, or held in the offhand — and stays there forever, name and full card data.
 * Reprints are made from this collection.
 */
@EventBusSubscriber(modid = "renbefen")
public final class Collections {
    private Collections() {}

    /** A card's collector-relevant facts. Extra fields are ignored; missing optional ones default. */
    public static final Codec<CardInfo> CARD = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(CardInfo::name),
            Codec.STRING.optionalFieldOf("set", "").forGetter(c -> c.set() == null ? "" : c.set()),
            Codec.STRING.optionalFieldOf("number", "").forGetter(c -> c.collectorNumber() == null ? "" : c.collectorNumber()),
            Codec.STRING.optionalFieldOf("type", "").forGetter(c -> c.typeLine() == null ? "" : c.typeLine()),
            Codec.STRING.listOf().optionalFieldOf("colors", List.of()).forGetter(c -> List.copyOf(c.colorIdentity())),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("legal", Map.of())
                    .forGetter(c -> {   // drop the formats the card is not legal in
                        // A TreeMap writes the kept formats in sorted key order, whatever order
                        // the card's own map has.
                        Map<String, String> legal = new TreeMap<>();
                        c.legalities().forEach((k, v) -> { if (!"not_legal".equals(v)) legal.put(k, v); });
                        return legal;
                    }),
            Codec.INT.optionalFieldOf("limit", 0).forGetter(CardInfo::copyLimit),
            Codec.STRING.optionalFieldOf("rarity", "common").forGetter(c -> c.rarity() == null ? "common" : c.rarity()),
            Codec.STRING.optionalFieldOf("scryfall", "").forGetter(c -> c.scryfallId() == null ? "" : c.scryfallId()),
            Codec.BOOL.optionalFieldOf("companion", false).forGetter(CardInfo::companion)
    ).apply(i, (name, set, number, type, colors, legal, limit, rarity, scryfall, companion) -> new CardInfo(
            name, set, number, type, Set.copyOf(colors), legal, limit, rarity, scryfall.isEmpty() ? null : scryfall, companion)));

    /**
     * The collection attachment, keyed by card name.
     */
    public static Map<String, CardInfo> of(ServerPlayer p) { return p.getData(ModAttachments.COLLECTION); }

    /** Enter a card into a player's collection (no-op if they've met it before). */
    public static void collect(ServerPlayer p, ItemStack stack) {
        // Stacks that are not cards, or cards without info, leave the collection untouched.
        if (!MTGBridge.isCard(stack)) return;
        MTGBridge.cardInfo(stack).ifPresent(info -> {
            // Blank names are skipped because the name is the map key.
            if (info.name() == null || info.name().isBlank()) return;
            // Atlases is called before the duplicate check, so it sees every pass of a card
            // through the player's hands.
            Atlases.card(p, info);   // recorded even when the card is already collected
            Map<String, CardInfo> have = of(p);
            if (have.containsKey(info.name())) return;
            // The stored map is an unmodifiable Map.copyOf result, so a mutable copy is extended
            // and a fresh immutable map is put back.
            Map<String, CardInfo> next = new LinkedHashMap<>(have);
            next.put(info.name(), info);
            p.setData(ModAttachments.COLLECTION, Map.copyOf(next));
        });
    }

    /** Every 100 ticks, collect the cards in each player's inventory and offhand. */
    @SubscribeEvent
    static void onTick(PlayerTickEvent.Post e) {
        // Fires on ticks 53, 153, 253 and so on, once per hundred ticks per player.
        if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 100 == 53) {
            var items = p.getInventory().getNonEquipmentItems();
            for (int i = 0; i < items.size(); i++) collect(p, items.get(i));
            collect(p, p.getOffhandItem());
        }
    }

    /** The dust a reprint of this card costs, from the card and its price. */
    public static Map<String, Integer> reprintCost(CardInfo info) {
        return ScriptoriumValues.reprintCostFor(info, RenbefenData.cardPrice(info.name()));
    }

    /**
     * Reprint a card from the player's collection for one paper and its dust cost; creative players pay
     * nothing. Refuses when the card is not in the collection.
     */
    public static Scriptorium.Outcome reprint(ServerPlayer p, String name) {
        // Lookup is by exact card name, the same key collect stored under.
        CardInfo info = of(p).get(name);
        if (info == null) {
            return new Scriptorium.Outcome(false, Component.translatable("renbefen.reprint.not_collected", name)
                    .withStyle(ChatFormatting.RED));
        }
        Map<String, Integer> cost = reprintCost(info);
        var inv = p.getInventory();
        // Creative players skip every check and pay nothing.
        if (!p.isCreative()) {
            // All costs are checked before any are taken, so a refusal leaves the inventory
            // exactly as it was.
            if (!has(p, Items.PAPER.getDefaultInstance(), 1)) {
                return new Scriptorium.Outcome(false, Component.translatable("renbefen.reprint.need_paper")
                        .withStyle(ChatFormatting.RED));
            }
            for (Map.Entry<String, Integer> e : cost.entrySet()) {
                if (!has(p, new ItemStack(Scriptorium.dustItem(e.getKey())), e.getValue())) {
                    return new Scriptorium.Outcome(false, Component.translatable("renbefen.reprint.need_dust",
                            e.getValue(), ScriptoriumValues.DUST.get(e.getKey()))
                            .withStyle(ChatFormatting.RED));
                }
            }
            take(p, Items.PAPER.getDefaultInstance(), 1);
            cost.forEach((c, n) -> take(p, new ItemStack(Scriptorium.dustItem(c)), n));
        }
        ItemStack card = MTGBridge.buildCard(info, info.scryfallId() != null);
        // If the card does not fit in the inventory it is dropped at the player instead.
        if (!inv.add(card)) p.drop(card, false);
        return new Scriptorium.Outcome(true, Component.translatable("renbefen.reprint.done", name)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Counts only the main inventory and matches by item type alone, so components on the stacks
     * are ignored.
     */
    private static boolean has(ServerPlayer p, ItemStack like, int n) {
        int c = 0;
        var inv = p.getInventory().getNonEquipmentItems();
        for (int i = 0; i < inv.size(); i++) if (ItemStack.isSameItem(inv.get(i), like)) c += inv.get(i).getCount();
        return c >= n;
    }

    /**
     * Takes from the lowest slots first, splitting stacks as needed; it does not check totals, so
     * callers run has first.
     */
    private static void take(ServerPlayer p, ItemStack like, int n) {
        var inv = p.getInventory().getNonEquipmentItems();
        for (int i = 0; i < inv.size() && n > 0; i++) {
            ItemStack s = inv.get(i);
            if (!ItemStack.isSameItem(s, like)) continue;
            int t = Math.min(n, s.getCount());
            s.shrink(t);
            n -= t;
        }
    }
}
