/* Small working replacement for the mtgcard mod's ModItems, written from this mod's calls: its card and booster-pack items, plain Items registered under the mtgcard namespace. */
package com.spider.mtgcard.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class ModItems {
    public static final Item MTG_CARD = register("mtg_card");
    public static final Item MTG_PACK = register("mtg_pack");

    private ModItems() {}

    private static Item register(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("mtgcard", path);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
