/* Plain stand-in for Minecraft's Items: only the vanilla items this mod calls (and AIR, which an empty stack holds, and those its recipes and loot tables name), each registered under its name. */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Items {
    public static final Item AIR = of("air"), BARRIER = of("barrier"), BOW = of("bow"), BUCKET = of("bucket"), BUNDLE = of("bundle"),
            CLOCK = of("clock"), COMPASS = of("compass"), COPPER_INGOT = of("copper_ingot"), CROSSBOW = of("crossbow"), DIAMOND = of("diamond"),
            EMERALD = of("emerald"), FEATHER = of("feather"), FILLED_MAP = of("filled_map"), GLASS_BOTTLE = of("glass_bottle"),
            GOLD_INGOT = of("gold_ingot"), IRON_INGOT = of("iron_ingot"), MACE = of("mace"), NETHERITE_SCRAP = of("netherite_scrap"),
            PAPER = of("paper"), SHEARS = of("shears"), SHIELD = of("shield"), STONE_BUTTON = of("stone_button"), TRIDENT = of("trident"),
            WRITTEN_BOOK = of("written_book");
    public static final Item BAMBOO = of("bamboo"), BOOK = of("book"), COCOA_BEANS = of("cocoa_beans"), EMERALD_BLOCK = of("emerald_block"),
            GOLD_BLOCK = of("gold_block"), GOLD_NUGGET = of("gold_nugget"), GOLDEN_APPLE = of("golden_apple");
    public static final Colored WOOL = new Colored(of("lime_wool"), of("red_wool"));

    /** The coloured variants of one item. */
    public record Colored(Item lime, Item red) {}

    private static Item of(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }
}
