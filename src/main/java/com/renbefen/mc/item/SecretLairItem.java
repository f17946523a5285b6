/*
 * Opens a Secret Lair bundle. The stack is read with SecretLairs and the result is looked up as a
 * drop. Each card of the drop is then built through MTGBridge, foiled when its entry says so, and
 * given to the player inside Opening.consumeAndGive.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A sealed Secret Lair drop. Opening it consumes the bundle and gives every card of the
 * drop, foiled where the drop says so.
 */
public final class SecretLairItem extends Item {

    public SecretLairItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack held = player.getItemInHand(hand);
        // If either step fails, because the stack is unreadable or the drop is unknown, the bundle
        // is left untouched and use returns FAIL.
        Optional<SecretLairs.Drop> drop = SecretLairs.read(held).flatMap(SecretLairs::find);
        if (drop.isEmpty()) {
            sp.sendSystemMessage(Component.translatable("renbefen.lair.unknown")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        SecretLairs.Drop cards = drop.get();
        Opening.consumeAndGive(sp, held, () -> {
            for (SecretLairs.Card c : cards.cards()) {
                // Every card is built with the set code sld plus its own name, number, type,
                // rarity and Scryfall id.
                ItemStack card = MTGBridge.buildCard(new CardInfo(c.name(), "sld", c.number(),
                        c.type(), Set.of(), Map.of(), 0, c.rarity(), c.scryfall()), true);
                if (c.foil()) {
                    MTGBridge.foil(card);
                }
                // Cards that don't fit are dropped at the player one by one.
                if (!sp.getInventory().add(card)) {
                    sp.drop(card, false);
                }
            }
            // The count in the message is the drop's full card list, including any cards dropped
            // on the ground.
            sp.sendSystemMessage(Component.translatable("renbefen.lair.opened", cards.name(),
                    cards.cards().size()).withStyle(ChatFormatting.GOLD));
        });
        level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 0.9f, 0.9f);
        return InteractionResult.CONSUME;
    }
}
