/*
 * Gives each wandering trader, the first time it joins a server level, up to two extra offers. One
 * is a random Secret Lair drop priced by SecretLairs and sold once; the other is a random booster
 * priced from BOOSTER_PRICE by tier and sold twice. Both are drawn from one Random seeded by the
 * trader's own random.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.data.RenbefenData;

import java.util.Random;

import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Stocks each wandering trader, once, with a random Secret Lair drop and a random
 * booster, both sold for emeralds.
 */
@EventBusSubscriber(modid = "renbefen")
public final class SecretLairTrader {

    private SecretLairTrader() {
    }

    static final String TAG = "renbefen_lair_offer";

    /** Booster price in emeralds, by tier ordinal. */
    public static final int[] BOOSTER_PRICE = {8, 12, 20, 32};

    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof WanderingTrader trader)) {
            return;
        }
        // The join event fires again whenever the entity is loaded, and the tag, saved with the
        // entity, keeps it from being stocked twice.
        if (trader.entityTags().contains(TAG)) {
            return; // Already stocked.
        }
        trader.addTag(TAG);
        Random rng = new Random(trader.getRandom().nextLong());
        // If no lair drop is available there is no lair offer, but the booster is still added.
        SecretLairs.random(rng).ifPresent(drop -> trader.getOffers().add(new MerchantOffer(
                new ItemCost(Items.EMERALD, SecretLairs.price(drop)),
                SecretLairs.stack(drop), 1, 5, 0.05f)));
        // A random booster, priced by its tier.
        BoosterPool boosters = RenbefenData.boosters();
        // With no booster sets, the trader keeps only the lair offer, if any.
        if (boosters.sets().isEmpty()) {
            return;
        }
        BoosterPool.BoosterSet set = boosters.pick(rng);
        trader.getOffers().add(new MerchantOffer(
                new ItemCost(Items.EMERALD, BOOSTER_PRICE[set.tier().ordinal()]),
                MTGBridge.makeBooster(set), 2, 5, 0.05f));
    }
}
