/*
 * Turns a wrapped card item into the real card. open reads a pool name and a card name from the
 * stack's custom data and rebuilds the matching card through MTGBridge. use then hands that card
 * to the player through Opening.consumeAndGive. All lookup and giving run on the server.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.data.RenbefenData;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * A sealed card. Using it looks the card up in its card pool and gives the built card
 * in place of the wrapper.
 */
public final class SealedCardItem extends Item {

    /**
     * Name of the compound inside the custom data that holds the pool and name strings.
     */
    public static final String KEY = "renbefen_card";

    public SealedCardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only returns SUCCESS and changes nothing.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack held = player.getItemInHand(hand);
        Optional<ItemStack> card = open(held);
        // An unreadable wrapper stays in place, the player sees a red overlay message, and use
        // fails.
        if (card.isEmpty()) {
            sp.sendOverlayMessage(Component.translatable("renbefen.sealed_card.unknown")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        ItemStack opened = card.get();
        // The callback gives the card, drops it at the player when the inventory is full, then
        // names it in an overlay.
        Opening.consumeAndGive(sp, held, () -> {
            if (!sp.getInventory().add(opened)) {
                sp.drop(opened, false);
            }
            sp.sendOverlayMessage(Component.translatable("renbefen.card_drop.found",
                    opened.getHoverName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        });
        level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 1.0f, 1.1f);
        return InteractionResult.CONSUME;
    }

    /** Reads the sealed card's pool and name and rebuilds the card. */
    public static Optional<ItemStack> open(ItemStack sealed) {
        CustomData data = sealed.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return Optional.empty();
        }
        // Missing custom data or a missing card compound both end in an empty result.
        CompoundTag tag = data.copyTag().getCompound(KEY).orElse(null);
        if (tag == null) {
            return Optional.empty();
        }
        String pool = tag.getStringOr("pool", "");
        String name = tag.getStringOr("name", "");
        // The first card in the pool whose name matches exactly is built; an unknown pool or no
        // match leaves the result empty.
        return RenbefenData.cardPool(pool)
                .flatMap(p -> p.cards().stream().filter(c -> c.name().equals(name)).findFirst())
                .map(MTGBridge::buildCard);
    }
}
