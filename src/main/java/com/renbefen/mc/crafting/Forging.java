/*
 * Decides and carries out forge trades for four kinds of held item. A card that maps to gear in
 * the forging rules becomes that gear, enchanted and named, once its listed materials are taken.
 * Gear that remembers its card gives that card back, and damageable vanilla tools, weapons and
 * armor break down into a random card from a pool. A large enough stack of a land item becomes the
 * matching land card. `why` is the one gate: `preview` shows its reason, `work` builds nothing
 * unless it returns null, and `work` only builds the result plus a `consume` callback, so nothing
 * is taken until `forging` runs it.
 */
package com.renbefen.mc.crafting;

import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.forge.ForgeRules;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.DuelCopies;
import com.renbefen.mc.item.ForgedGear;
import com.renbefen.mc.registry.ModDataComponents;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

import org.jspecify.annotations.Nullable;

/**
 * Forging at the forge: {@link #preview} shows what a held item would make,
 * {@link #work} rolls the forging up, and {@link #forging} carries it out.
 */
public final class Forging {

    private Forging() {}

    /** What a forging would make, an optional note, and whether it can go ahead. */
    public record Row(Component makes, @Nullable Component note, boolean ok) {}

    /** Carries a forging out: takes the inputs and hands the result to the player. */
    public static Scriptorium.Outcome forging(ServerPlayer p, ItemStack held, BlockPos at) {
        // Checked first so a refusal carries its specific reason; `work` on its own would only
        // come back empty.
        Component why = why(p, held);
        if (why != null) return new Scriptorium.Outcome(false, why);
        Work work = work(p, held).orElse(null);
        // `work` can still be empty after `why` passes, for example when the gear's item id isn't
        // registered, the card pool is missing or empty, or no land card has the wanted name.
        if (work == null)
            return new Scriptorium.Outcome(false, Component.translatable("renbefen.forging.nothing"));
        // Inputs are taken before the result is handed over, and only after both checks above have
        // passed.
        work.consume().run();
        ItemStack made = work.result();
        p.level().playSound(null, at, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 0.8F, 1.0F);
        // The name is read before the stack may be merged into the inventory.
        Component said = Component.translatable("renbefen.forging.made", made.getHoverName());
        // When `add` can't place the whole stack, whatever is left in `made` is dropped at the
        // player instead.
        if (!p.getInventory().add(made)) p.drop(made, false);
        return new Scriptorium.Outcome(true, said);
    }

    /** The forge's preview of one item, or nothing if there's no deal. */
    public static Optional<Row> preview(ServerPlayer p, ItemStack s) {
        // An empty hand gets no row at all.
        if (s.isEmpty()) return Optional.empty();
        ForgeRules rules = RenbefenData.forging();
        var why = why(p, s);
        // A card gets a row even when materials are short, so the player sees what is needed; `ok`
        // is then false and the note is the shortage.
        if (MTGBridge.isCard(s)) {
            var gear = MTGBridge.cardInfo(s).flatMap(c -> rules.gearFor(c.name()));
            Item out = gear.map(g -> item(g.item())).orElse(null);
            // A card with no gear entry, or whose gear item id doesn't resolve, shows nothing,
            // although `why` would report it as not gear.
            if (out == null) return Optional.empty();
            // An empty gear name falls back to the output item's own display name.
            Component makes = gear.get().name().isEmpty() ? out.getName(new ItemStack(out))
                    : Component.literal(gear.get().name());
            return Optional.of(new Row(makes, why != null ? why : takes(gear.get()), why == null));
        }
        // Forged gear previews the card stored in it; when no card can be read back, there is no
        // row.
        if (s.has(ModDataComponents.FORGED_FROM.get())) {
            ItemStack card = ForgedGear.card(s);
            return card.isEmpty() ? Optional.empty()
                    : Optional.of(new Row(card.getHoverName(), null, true));
        }
        if (plainGear(s)) {
            // The label only tells whether this item's pool is the fine pool; the actual card is
            // picked later in `work`.
            boolean fine = rules.poolFor(id(s)).equals(rules.finePool());
            return Optional.of(new Row(Component.translatable(
                    fine ? "renbefen.forging.fine_card" : "renbefen.forging.scrap_card"),
                    null, true));
        }
        // Items that are some gear's output but carry no source card get no row; `why` calls this
        // `no_card`.
        if (rules.gearOf(id(s)).isPresent()) return Optional.empty();
        Optional<String> land = rules.landFor(id(s));
        // A land row appears only once the stack reaches the required size.
        if (land.isPresent() && s.getCount() >= rules.landStack()) {
            return Optional.of(new Row(
                    Component.translatable("renbefen.forging.a_land", land.get()), null, why == null));
        }
        return Optional.empty();
    }

    /**
     * Builds a comma-separated list of "count name" pairs, skipping ids that don't resolve;
     * `first` keeps commas only between entries, e.g. two materials of 3 and 1 give "3 X, 1 Y" in
     * map order.
     */
    private static Component takes(ForgeRules.Gear gear) {
        var list = Component.empty();
        boolean first = true;
        for (var m : gear.materials().entrySet()) {
            Item item = item(m.getKey());
            if (item == null) continue;
            if (!first) list.append(", ");
            list.append(m.getValue() + " ").append(item.getName(new ItemStack(item)));
            first = false;
        }
        return Component.translatable("renbefen.forging.takes", list);
    }

    /** null when the forging can go ahead; otherwise the reason it can't. */
    static @Nullable Component why(ServerPlayer p, ItemStack held) {
        // Order matters: the `FORGED_FROM` check comes before `plainGear`, so a vanilla sword made
        // by forging returns its card rather than breaking into a random one.
        ForgeRules rules = RenbefenData.forging();
        if (MTGBridge.isCard(held)) {
            // Duel copies are refused before any gear lookup.
            if (DuelCopies.isCopy(held)) return Component.translatable("renbefen.forging.copy");
            Optional<CardInfo> info = MTGBridge.cardInfo(held);
            var gear = info.flatMap(c -> rules.gearFor(c.name()));
            if (gear.isEmpty()) return Component.translatable("renbefen.forging.not_gear");
            for (var m : gear.get().materials().entrySet()) {
                Item item = item(m.getKey());
                // A material id that doesn't resolve makes the whole gear count as not gear.
                if (item == null) return Component.translatable("renbefen.forging.not_gear");
                // Materials are counted across the main inventory and offhand; the message carries
                // the required amount and the item name.
                if (count(p, item) < m.getValue())
                    return Component.translatable("renbefen.forging.needs", m.getValue(),
                            item.getName(new ItemStack(item)));
            }
            return null;
        }
        if (held.has(ModDataComponents.FORGED_FROM.get())) // forged gear gives its card back
            return ForgedGear.card(held).isEmpty() ? Component.translatable("renbefen.forging.no_card") : null;
        if (plainGear(held)) return null; // plain gear breaks down into a card
        if (rules.gearOf(id(held)).isPresent()) return Component.translatable("renbefen.forging.no_card");
        Optional<String> land = rules.landFor(id(held));
        if (land.isPresent()) {
            // For example, with a land stack size of 64 and 10 held, this returns the message
            // saying 64 are needed.
            return held.getCount() >= rules.landStack() ? null
                    : Component.translatable("renbefen.forging.stack", rules.landStack(), land.get());
        }
        return Component.translatable("renbefen.forging.nothing");
    }

    /** What a forging would produce, and how to settle for it. */
    public record Work(ItemStack result, Runnable consume) {}

    /**
     * Rolls up a forging without carrying it out; running {@code consume}
     * takes the inputs.
     */
    public static Optional<Work> work(ServerPlayer p, ItemStack held) {
        // Re-running the gate means the `orElseThrow` calls below only run where `why` has already
        // found gear or a land.
        if (why(p, held) != null) return Optional.empty();
        ForgeRules rules = RenbefenData.forging();
        // A fresh generator seeded from the player's random, used only for the pool pick.
        Random rng = new Random(p.getRandom().nextLong());

        if (MTGBridge.isCard(held)) {
            var gear = MTGBridge.cardInfo(held).flatMap(c -> rules.gearFor(c.name())).orElseThrow();
            Item out = item(gear.item());
            if (out == null) return Optional.empty();
            ItemStack made = new ItemStack(out);
            // Unknown enchantment ids are logged and skipped, so the gear is still made.
            enchant(p, made, gear.enchantments());
            if (!gear.name().isEmpty())
                made.set(DataComponents.ITEM_NAME, Component.literal(gear.name()));
            // The card it was forged from, kept as it stands.
            made.set(ModDataComponents.FORGED_FROM.get(), ItemStackTemplate.fromNonEmptyStack(held.copyWithCount(1)));
            // The callback captures `held` and shrinks it later; every material id resolved in
            // `why`, so `item(id)` isn't null here.
            return Optional.of(new Work(made, () -> {
                held.shrink(1);
                gear.materials().forEach((id, n) -> take(p, item(id), n));
            }));
        }
        if (held.has(ModDataComponents.FORGED_FROM.get())) {
            ItemStack card = ForgedGear.card(held);
            return Optional.of(new Work(card, () -> held.shrink(1)));
        }
        if (plainGear(held)) {
            String pool = rules.poolFor(id(held));
            // No pool of that name, or an empty pick, leaves `work` empty and nothing is consumed.
            Optional<ItemStack> card = RenbefenData.cardPool(pool)
                    .flatMap(cardPool -> cardPool.pick(rng)).map(MTGBridge::buildCard);
            return card.map(c -> new Work(c, () -> held.shrink(1)));
        }
        // Only land items reach this point, since `why` returned null and every other case was
        // handled above.
        String land = rules.landFor(id(held)).orElseThrow();
        // The land card is found by exact name match within the land pool; the first match wins.
        Optional<ItemStack> card = RenbefenData.cardPool(rules.landPool())
                .flatMap(pool -> pool.cards().stream()
                        .filter(c -> c.name().equals(land)).findFirst())
                .map(MTGBridge::buildCard);
        // Read now so the amount removed matches the amount checked.
        int stack = rules.landStack();
        return card.map(c -> new Work(c, () -> held.shrink(stack)));
    }

    /**
     * Each id is parsed and looked up in the world's enchantment registry; a malformed or unknown
     * id is logged and skipped, and levels are applied as given.
     */
    static void enchant(ServerPlayer p, ItemStack made, Map<String, Integer> enchantments) {
        Registry<Enchantment> lookup = p.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        enchantments.forEach((id, level) -> {
            Identifier key = Identifier.tryParse(id);
            Optional<Holder.Reference<Enchantment>> holder =
                    key == null ? Optional.empty()
                            : lookup.get(ResourceKey.create(Registries.ENCHANTMENT, key));
            if (holder.isPresent()) made.enchant(holder.get(), level);
            else RenbefenMod.LOGGER.warn("forging.json: no enchantment {}", id);
        });
    }

    /** A damageable vanilla tool, weapon or piece of armor. */
    static boolean plainGear(ItemStack stack) {
        // Only `minecraft:` items that take damage qualify, so modded gear and undamageable items
        // never break down.
        if (!id(stack).startsWith("minecraft:") || !stack.isDamageableItem()) return false;
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES) || stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.SHOVELS) || stack.is(ItemTags.HOES)
                || stack.is(ItemTags.HEAD_ARMOR) || stack.is(ItemTags.CHEST_ARMOR)
                || stack.is(ItemTags.LEG_ARMOR) || stack.is(ItemTags.FOOT_ARMOR)
                || stack.is(Items.BOW) || stack.is(Items.CROSSBOW) || stack.is(Items.TRIDENT)
                || stack.is(Items.MACE) || stack.is(Items.SHIELD);
    }

    /**
     * The full registry id, e.g. "minecraft:iron_sword", used as the key into the forging rules.
     */
    private static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * Null for a malformed or unregistered id; callers treat null as unusable.
     */
    private static @Nullable Item item(String id) {
        Identifier key = Identifier.tryParse(id);
        return key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
    }

    /**
     * Counts only the main inventory and the offhand; worn armor is never counted.
     */
    private static int count(Player p, Item item) {
        int n = 0;
        for (ItemStack s : p.getInventory().getNonEquipmentItems())
            if (s.is(item)) n += s.getCount();
        if (p.getOffhandItem().is(item)) n += p.getOffhandItem().getCount();
        return n;
    }

    /**
     * Drains main inventory slots in order, then the offhand, matching what `count` sees. For
     * example, a need of 5 against slots holding 3 and 4 takes 3, then 2.
     */
    private static void take(Player p, Item item, int n) {
        List<ItemStack> items = p.getInventory().getNonEquipmentItems();
        for (int i = 0; i < items.size() && n > 0; i++) {
            ItemStack s = items.get(i);
            if (s.is(item)) {
                int t = Math.min(n, s.getCount());
                s.shrink(t);
                n -= t;
            }
        }
        if (n > 0 && p.getOffhandItem().is(item))
            p.getOffhandItem().shrink(n);
    }
}
