/* Plain stand-in for Minecraft's Items: only the vanilla items this mod calls or its data names (and AIR, which an empty stack holds), each registered under its name. */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = of("air"), BARRIER = of("barrier"), BOW = of("bow"), BUCKET = of("bucket"), BUNDLE = of("bundle"),
            CLOCK = of("clock"), COMPASS = of("compass"), COPPER_INGOT = of("copper_ingot"), CROSSBOW = of("crossbow"), DIAMOND = of("diamond"),
            EMERALD = of("emerald"), FEATHER = of("feather"), FILLED_MAP = of("filled_map"), GLASS_BOTTLE = of("glass_bottle"),
            GOLD_INGOT = of("gold_ingot"), IRON_INGOT = of("iron_ingot"), MACE = of("mace"), NETHERITE_SCRAP = of("netherite_scrap"),
            PAPER = of("paper"), SHEARS = of("shears"), SHIELD = of("shield"), STONE_BUTTON = of("stone_button"), TRIDENT = of("trident"),
            WRITTEN_BOOK = of("written_book");
    public static final Item BOOK = of("book");
    public static final Colored WOOL = new Colored(of("lime_wool"), of("red_wool"));

    static {
        // The vanilla items the mod's code and shipped data name only by id (guide icons, forging, loot, recipes, quests),
        // registered the same way; and the block items of the blocks they name and of the carpets the silk playmat takes,
        // which are the wool carpets its tag holds.
        for (String name : java.util.List.of("bamboo", "blaze_rod", "bone", "coal", "cocoa_beans", "diamond_sword", "ender_eye",
                "gold_nugget", "golden_apple", "lapis_lazuli", "nether_star", "quartz", "spyglass", "writable_book")) of(name);
        register("iron_helmet", p -> new Item(p.humanoidArmor(ArmorMaterials.IRON, ArmorType.HELMET)));
        register("gold_block", p -> new BlockItem(Blocks.GOLD_BLOCK, p));
        register("grass_block", p -> new BlockItem(Blocks.GRASS_BLOCK, p));
        for (Block block : BuiltInRegistries.BLOCK.stream().toList()) {
            String name = BuiltInRegistries.BLOCK.getKey(block).getPath();
            if (name.endsWith("_carpet") || name.equals("emerald_block")) register(name, p -> new BlockItem(block, p));
            if (name.endsWith("_carpet")) BuiltInRegistries.ITEM.get(Identifier.withDefaultNamespace(name)).orElseThrow().bindTags(java.util.List.of(ItemTags.WOOL_CARPETS));
        }
    }

    /** The coloured variants of one item. */
    public record Colored(Item lime, Item red) {}

    private static Item of(String name) { return register(name, Item::new); }

    private static Item register(String name, java.util.function.Function<Item.Properties, Item> item) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, item.apply(new Item.Properties().setId(key)));
    }
}
