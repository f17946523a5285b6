/*
 * Serves the guide book on both sides. Using it opens the screen on the client and sends the
 * almanac from the server. A login handler hands each player one book, once, with the "given"
 * state tracked by FirstTimes.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.client.guide.GuideBookScreen;
import com.renbefen.mc.progress.FirstTimes;
import com.renbefen.mc.progress.GuideAlmanac;
import com.renbefen.mc.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The guide book: right-click opens the guide, and every player gets one on first login. */
@EventBusSubscriber(modid = "renbefen")
public final class GuideBookItem extends Item {

    /**
     * The FirstTimes key that marks a player as having received the book.
     */
    private static final String GIVEN = "renbefen_guide_book";

    public GuideBookItem(Properties properties) {

        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {

        // Both sides act on the same use: the client opens the screen, and the server sends the
        // almanac data to that player.
        if (level.isClientSide()) GuideBookScreen.open();
        else if (player instanceof ServerPlayer sp) GuideAlmanac.send(sp);
        return InteractionResult.SUCCESS;
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {

        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Once FirstTimes has recorded the key, later logins give nothing, even if the book was
        // lost.
        if (!FirstTimes.first(p, GIVEN)) return;
        ItemStack book = new ItemStack(ModItems.GUIDE_BOOK.get());
        // A full inventory drops the book at the player's feet rather than losing it.
        if (!p.getInventory().add(book)) p.drop(book, false);
        p.sendSystemMessage(Component.translatable("renbefen.guide.given"));
    }
}
