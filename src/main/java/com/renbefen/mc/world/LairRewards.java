/*
 * Turns duel and lair victories into loot. A hoard is rolled once by hoard() and then either
 * handed to the winner by giveHoard() or written into a chest by fillHoard(). Boss wins add a
 * weighted signature card drawn from the defeated deck, rare-tier boosters and diamonds, then
 * announce the win to the whole server. giveKey() hands over a copy of a vault's key item.
 * Wherever an inventory insert reports failure, the stack is dropped at the winner's feet instead.
 */
package com.renbefen.mc.world;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.booster.SetBoosterPolicy;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.core.npc.NpcDeck;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.duel.DuelManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;

import org.jspecify.annotations.Nullable;

public final class LairRewards {

    /**
     * Returns empty when there is no deck, or when the deck holds only basic lands.
     */
    static Optional<CardInfo> signatureCard(@Nullable NpcDeck deck, java.util.Random rng) {
        if (deck == null) return Optional.empty();
        List<CardInfo> pool = new ArrayList<>();
        List<CardInfo> any = new ArrayList<>();
        for (DeckList.Entry e : DuelManager.everyCardOf(deck.deck())) {
            CardInfo c = e.card();
            // Basic lands are never eligible, not even as a fallback.
            if (c.typeLine() != null && c.typeLine().startsWith("Basic Land")) continue;
            any.add(c);
            // A null rarity counts as an empty string, so that card goes into the fallback list
            // only.
            String r = c.rarity() == null ? "" : c.rarity();
            // Mythics are added twice and rares once, which weights the draw. With one mythic and
            // two rares the pool holds 4 entries, so the mythic wins half the time.
            if (r.equals("mythic")) {
                pool.add(c);
                pool.add(c);
            } else if (r.equals("rare")) {
                pool.add(c);
            }
        }
        // If the deck has no rares or mythics, any non-basic card can be drawn, each with equal
        // weight.
        List<CardInfo> from = pool.isEmpty() ? any : pool;
        return from.isEmpty() ? Optional.empty() : Optional.of(from.get(rng.nextInt(from.size())));
    }

    /**
     * Rolls bracket + 1 boosters and, from bracket 2 up, 4 × (bracket − 1) diamonds. It always
     * adds 2 × bracket plus 0–3 emeralds. Bracket 3, for example, gives 4 boosters, 8 diamonds and
     * 6–9 emeralds.
     */
    static List<ItemStack> hoard(int bracket, java.util.Random rng) {
        List<ItemStack> loot = new ArrayList<>();
        for (int i = 0; i < bracket + 1; i++) loot.add(MTGBridge.makeBooster(SetBoosterPolicy.pick(rng)));
        if (bracket > 1) loot.add(new ItemStack(Items.DIAMOND, 4 * (bracket - 1)));
        loot.add(new ItemStack(Items.EMERALD, 2 * bracket + rng.nextInt(4)));
        return loot;
    }

    public static void giveHoard(ServerPlayer winner, int bracket, java.util.Random rng) {
        // Each stack goes into the inventory first, and whatever part of it could not be inserted
        // is dropped.
        for (ItemStack s : hoard(bracket, rng)) {
            if (!winner.getInventory().add(s) || !s.isEmpty()) winner.drop(s, false);
        }
        winner.sendSystemMessage(Component.translatable("renbefen.lair.hoard_given")
                .withStyle(ChatFormatting.GOLD));
    }

    public static void giveKey(ServerPlayer winner, VaultBlockEntity vault, Component guardian) {
        // The key is copied so that handing it out cannot change the vault's configured item.
        ItemStack key = vault.getConfig().keyItem().copy();
        // A vault without a key item gives nothing and sends no message.
        if (key.isEmpty()) return;
        winner.sendSystemMessage(Component.translatable("renbefen.lair.key_given", guardian, key.getHoverName())
                .withStyle(ChatFormatting.GOLD));
        if (!winner.getInventory().add(key)) winner.drop(key, false);
    }

    /**
     * Rolls a fresh hoard and returns all of it, even the part that could not be placed. If the
     * block is not a container, nothing is placed at all.
     */
    public static List<ItemStack> fillHoard(ServerLevel level, BlockPos chest, int bracket, java.util.Random rng) {
        List<ItemStack> loot = hoard(bracket, rng);
        if (!(level.getBlockEntity(chest) instanceof Container c)) return loot;
        int slot = 0;
        for (ItemStack s : loot) {
            while (slot < c.getContainerSize() && !c.getItem(slot).isEmpty()) slot++;
            // The container is full, so the rest of the loot is not placed.
            if (slot >= c.getContainerSize()) break;
            // A copy goes in, so the returned list and the chest never share stack instances.
            c.setItem(slot++, s.copy());
        }
        // Marks the container changed so the new contents are saved.
        c.setChanged();
        return loot;
    }

    /**
     * Gives the winner a signature card if the deck yields one, then boss.boosters() packs and 8 ×
     * boss.netherStars() diamonds. It reports those counts to the winner and broadcasts the defeat
     * to every player.
     */
    public static void bossSpoils(ServerPlayer winner, BossDef boss, @Nullable NpcDeck deck, java.util.Random rng) {
        signatureCard(deck, rng).ifPresent(card -> {
            ItemStack stack = MTGBridge.buildCard(card);
            if (!winner.getInventory().add(stack)) {
                winner.drop(stack, false);
            }
            winner.sendSystemMessage(Component.translatable("renbefen.boss.signature", boss.name(), card.name())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        });
        BoosterPool pool = RenbefenData.boosters();
        for (int i = 0; i < boss.boosters(); i++) {
            // The filter limits packs to booster sets whose tier is RARE or higher in the enum
            // order.
            ItemStack pack = MTGBridge.makeBooster(pool.pick(rng,
                    s -> s.tier().ordinal() >= BoosterPool.Tier.RARE.ordinal()));
            if (!winner.getInventory().add(pack)) winner.drop(pack, false);
        }
        ItemStack stars = new ItemStack(Items.DIAMOND, 8 * boss.netherStars());
        if (!winner.getInventory().add(stars) || !stars.isEmpty()) winner.drop(stars, false);
        winner.sendSystemMessage(Component.translatable("renbefen.boss.spoils", boss.name(), boss.boosters(), 8 * boss.netherStars())
                .withStyle(ChatFormatting.GOLD));
        winner.level().getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("renbefen.boss.defeated_broadcast", winner.getName(), boss.name())
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    private LairRewards() {}
}
