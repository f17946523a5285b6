/* Small working replacement for the mtgcard mod's booster pack item, written from this mod's calls: used, a pack stamped with a set opens into cards of that set (PackGenerator.open) and is spent. */
package com.spider.mtgcard.item;

import com.spider.mtgcard.content.pack.PackGenerator;
import java.util.List;
import java.util.Random;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PackItem extends Item {
    public PackItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack pack = player.getItemInHand(hand);
        String set = PackGenerator.detectPackSetPublic(pack);
        List<ItemStack> cards = set == null ? List.of() : PackGenerator.open(set, new Random(player.getRandom().nextLong()));
        if (cards.isEmpty()) return InteractionResult.FAIL;
        pack.shrink(1);
        for (ItemStack card : cards) if (!player.getInventory().add(card)) player.drop(card, false);
        return InteractionResult.CONSUME;
    }
}
