/*
 * Once per in-game day, measured as overworld game time split into 24,000-tick days, gives each
 * online player the configured boosters and random cards. The player attachment stores the last
 * day handled; a negative value marks a player not yet seen, who is only initialized.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.booster.SetBoosterPolicy;
import com.renbefen.mc.core.cards.CardPool;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Hands each online player the configured number of boosters and single cards once per in-game day.
 *
 * <p>The first observation only records the current day, so no gifts are handed out for days that
 * passed before it. Gifts that don't fit the inventory drop at the player's feet.
 */
@SuppressWarnings("null")
@EventBusSubscriber(modid = "renbefen")
public final class DailyGifts {

    private DailyGifts() {}

    private static final long DAY_TICKS = 24_000L;
    private static final int EVERY = 100;  // every five seconds is plenty for a once-a-day boundary

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % EVERY != 0) return;
        int boosters = RenbefenConfig.DAILY_BOOSTERS.get();
        int cards = RenbefenConfig.DAILY_CARDS.get();
        if (boosters == 0 && cards == 0) return;  // feature off: no state to keep current, no work

        // E.g. game time 50,000 gives day 2; the overworld clock is used whatever level the player
        // stands in.
        long day = player.level().getServer().overworld().getGameTime() / DAY_TICKS;
        long last = player.getData(ModAttachments.LAST_DAILY_GIFT.get());
        if (last >= day) return;
        // The day is recorded before any gift is built, so that day is not handled again even if
        // building fails.
        player.setData(ModAttachments.LAST_DAILY_GIFT.get(), day);
        if (last < 0) return;  // a fresh observation: initialize, do not hand out arrears

        // One Random seeded from the player's random drives both the booster sets and the card
        // picks.
        Random rng = new Random(player.getRandom().nextLong());
        List<ItemStack> gifts = new ArrayList<>();
        for (int i = 0; i < boosters; i++) gifts.add(MTGBridge.makeBooster(SetBoosterPolicy.pick(rng)));
        // Cards whose pick yields nothing are left out, so the message counts cards as gifts minus
        // boosters.
        for (int i = 0; i < cards; i++) card(rng).ifPresent(gifts::add);
        if (gifts.isEmpty()) return;

        for (ItemStack gift : gifts) {
            // When add returns false the stack is dropped at the player's feet.
            if (!player.getInventory().add(gift)) player.drop(gift, false);
        }
        player.sendSystemMessage(Component.translatable("renbefen.daily.gift",
                boosters, gifts.size() - boosters).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static java.util.Optional<ItemStack> card(Random rng) {
        CardPool pool = RenbefenData.cardPool(RenbefenConfig.DAILY_CARD_POOL.get()).orElse(null);
        if (pool == null) {
            // The configured pool isn't loaded: pick any loaded pool, or nothing if there are none.
            java.util.List<CardPool> all = new java.util.ArrayList<>(RenbefenData.cardPools().values());
            if (all.isEmpty()) return java.util.Optional.empty();
            // The fallback pool is chosen at random among the loaded pools.
            pool = all.get(rng.nextInt(all.size()));
        }
        // An empty pick from the pool yields no card.
        return pool.pick(rng).map(MTGBridge::buildCard);
    }
}
