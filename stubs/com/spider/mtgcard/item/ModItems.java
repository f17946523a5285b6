/* Small working replacement for the mtgcard mod's ModItems, written from this mod's calls: its card item and booster-pack item (PackItem) registered under the mtgcard namespace, its deckbox block with its DeckboxBlockItem, and its table blocks (deck control, graveyard, life point); the host loads this class as it loads the mod. */
package com.spider.mtgcard.item;

import com.spider.mtgcard.deckbox.DeckboxBlockItem;
import com.spider.mtgcard.deckcontrol.DeckControlBlock;
import com.spider.mtgcard.life.LifePointBlock;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ModItems {
    public static final Item MTG_CARD = register("mtg_card", Item::new);
    public static final Item MTG_PACK = register("mtg_pack", PackItem::new);

    static {
        Identifier id = Identifier.fromNamespaceAndPath("mtgcard", "deckbox");
        Block deckbox = Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, id, new DeckboxBlockItem(deckbox, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
        block("deck_control_stone", new DeckControlBlock(BlockBehaviour.Properties.of()));
        block("graveyard", new Block(BlockBehaviour.Properties.of()));
        block("life_point", new LifePointBlock(BlockBehaviour.Properties.of()));
    }

    private static void block(String path, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("mtgcard", path), block);
    }

    private ModItems() {}

    private static Item register(String path, Function<Item.Properties, Item> item) {
        Identifier id = Identifier.fromNamespaceAndPath("mtgcard", path);
        return Registry.register(BuiltInRegistries.ITEM, id, item.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
