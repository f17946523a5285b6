/*
 * Opens a sealed booster box on right-click. The stack's "renbefen_box" stamp, read by
 * Boosters.read, names the pack source and the BoosterKind. The pack-giving work is passed to
 * Opening.consumeAndGive as a callback, together with the held stack.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.core.booster.BoosterKind;

import java.util.Optional;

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

/** Right-click a sealed box to open it into {@link BoosterKind#perBox} packs of the kind stamped on the stack. */
public final class BoosterBoxItem extends Item {

    public BoosterBoxItem(Properties properties) {

        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {

        // The client only reports success; all the opening happens on the server player.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        ItemStack held = player.getItemInHand(hand);
        // In the stamp array, index 0 is passed through to Boosters.pack and index 1 picks the
        // kind. An unstamped box fails and the stack is left untouched.
        Optional<String[]> stamp = Boosters.read(held, "renbefen_box");
        if (stamp.isEmpty()) return InteractionResult.FAIL;

        BoosterKind kind = BoosterKind.of(stamp.get()[1]);
        Opening.consumeAndGive(sp, held, () -> {
            /* Packs that do not fit are dropped at the player's feet. */
            for (int i = 0; i < kind.perBox; i++) {
                // Each loop builds a fresh pack, so every pack is its own stack. Once the
                // inventory is full, every pack still to come is dropped instead.
                ItemStack pack = Boosters.pack(stamp.get()[0], kind);
                if (!sp.getInventory().add(pack)) sp.drop(pack, false);
            }
            sp.sendSystemMessage(Component.translatable("renbefen.booster.box_opened", kind.perBox, kind.label).withStyle(ChatFormatting.GOLD));
        });
        // With a null player the sound is sent to everyone nearby, the opener included.
        level.playSound(null, player.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 1.0f, 1.0f);
        return InteractionResult.CONSUME;
    }
}
