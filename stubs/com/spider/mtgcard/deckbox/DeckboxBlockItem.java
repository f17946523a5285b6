/* Small working replacement for the mtgcard mod's DeckboxBlockItem, written from this mod's calls: the deckbox's block item. */
package com.spider.mtgcard.deckbox;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public class DeckboxBlockItem extends BlockItem {
    public DeckboxBlockItem(Block block, Properties properties) { super(block, properties); }
}
