/*
 * Turns a stamped booster item into a pack of real Magic cards when a player uses it on the
 * server. The stack's stamp supplies the set code and booster kind, which go to ForgeBoosters to
 * draw the pack with a seed from the world's random source. ScryfallIds are then looked up for the
 * pack, and only after that lookup ends is the item consumed and each card built, foiled when
 * needed and handed over. The rares and mythics are summed up in one chat message.
 */
package com.renbefen.mc.item;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterKind;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.engine.forge.ForgeBoosters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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
 * A real Magic booster: opening it gives a pack of cards for the stamped set and booster kind,
 * drawn via {@link ForgeBoosters}. Rares and mythics in the pack are announced to the player.
 */
public final class SpecialBoosterItem extends Item {
    public SpecialBoosterItem(Item.Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client and any non-server player stop here, so the stamp, the draw and the item are
        // all handled on the server side only.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        ItemStack held = player.getItemInHand(hand);
        // The stamp array holds the set code at index 0 and the booster kind at index 1; a stack
        // without one cannot be opened.
        Optional<String[]> stamp = Boosters.read(held, "renbefen_booster");
        if (stamp.isEmpty()) return InteractionResult.FAIL;
        // The booster is kept when the card data is not ready yet, so the player can try again
        // later.
        if (!ForgeBoosters.ready()) {
            sp.sendSystemMessage(Component.translatable("renbefen.booster.loading").withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        BoosterKind kind = BoosterKind.of(stamp.get()[1]);
        // A fresh Random seeded from the level's random source gives each opening its own
        // independent draw.
        List<ForgeBoosters.PackCard> cards = ForgeBoosters.open(stamp.get()[0], kind,
                new Random(level.getRandom().nextLong()));
        // An empty pack is the only sign of a set code that ForgeBoosters does not know; the item
        // is kept.
        if (cards.isEmpty()) {
            sp.sendSystemMessage(Component.translatable("renbefen.booster.unknown_set", stamp.get()[0])
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        // Giving waits for the id lookup, at most three seconds, and exceptionally turns a failure
        // or timeout into null, so thenRun still fires and the pack is handed out with whatever
        // ids ScryfallIds.known can supply.
        ScryfallIds.lookUp(cards).orTimeout(3, TimeUnit.SECONDS)
                .exceptionally(e -> null)
                .thenRun(() -> Opening.consumeAndGive(sp, held, () -> give(sp, kind, cards)));
        level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1.2f);
        // CONSUME is returned at once, but the stack itself is taken only later, inside
        // Opening.consumeAndGive.
        return InteractionResult.CONSUME;
    }

    private static void give(ServerPlayer sp, BoosterKind kind, List<ForgeBoosters.PackCard> cards) {
        List<String> hits = new ArrayList<>();
        for (ForgeBoosters.PackCard c : cards) {
            ItemStack card = MTGBridge.buildCard(new CardInfo(c.name(), c.set(), c.collectorNumber(),
                    c.typeLine(), Set.of(), Map.of(), 0, c.rarity(),
                    ScryfallIds.known(c.set(), c.collectorNumber())), true);
            if (c.foil()) MTGBridge.foil(card);
            // Cards that do not fit in the inventory are dropped at the player's feet rather than
            // lost.
            if (!sp.getInventory().add(card)) sp.drop(card, false);
            if (c.rarity().equals("rare") || c.rarity().equals("mythic")) {
                hits.add((c.foil() ? "foil " : "") + c.name());
            }
        }
        // A dash stands in for the list of hits when the pack has no rare or mythic.
        sp.sendSystemMessage(Component.translatable("renbefen.booster.opened", kind.label, cards.size(),
                hits.isEmpty() ? "-" : String.join(", ", hits)).withStyle(ChatFormatting.GOLD));
    }
}
