/* Plain stand-in for Minecraft's Items: only the vanilla items this mod calls or its data names (and AIR, which an empty stack holds), each registered under its name. */
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = of("air"), BARRIER = of("barrier"), BOW = gear("bow", 384, ItemTags.BOW_ENCHANTABLE), BUCKET = of("bucket"), BUNDLE = of("bundle"),
            CLOCK = of("clock"), COMPASS = of("compass"), COPPER_INGOT = of("copper_ingot"), CROSSBOW = gear("crossbow", 465, ItemTags.CROSSBOW_ENCHANTABLE), DIAMOND = of("diamond"),
            EMERALD = of("emerald"), FEATHER = of("feather"), FILLED_MAP = of("filled_map"), GLASS_BOTTLE = of("glass_bottle"),
            GOLD_INGOT = of("gold_ingot"), IRON_INGOT = of("iron_ingot"), MACE = gear("mace", 500, ItemTags.WEAPON_ENCHANTABLE), NETHERITE_SCRAP = of("netherite_scrap"),
            PAPER = of("paper"), SHEARS = of("shears"), SHIELD = gear("shield", 336), STONE_BUTTON = of("stone_button"), TRIDENT = gear("trident", 250, ItemTags.TRIDENT_ENCHANTABLE),
            WRITTEN_BOOK = of("written_book");
    public static final Item BOOK = of("book");
    public static final Colored WOOL = new Colored(of("lime_wool"), of("red_wool"));

    static {
        // The vanilla items the mod's code and shipped data name only by id (guide icons, forging, loot, recipes, quests),
        // registered the same way; and the block items of the blocks they name and of the carpets the silk playmat takes,
        // which are the wool carpets its tag holds (moss is none), and of the torch and campfire a player lights.
        for (String name : java.util.List.of("bamboo", "blaze_rod", "bone", "coal", "cocoa_beans", "ender_eye",
                "gold_nugget", "golden_apple", "lapis_lazuli", "nether_star", "quartz", "spyglass", "writable_book")) of(name);
        // The gear the forging data names: its durability, a sword's attack, and the item tags the forge and the workbench read.
        tag(register("diamond_sword", p -> new Item(p.sword(ToolMaterial.DIAMOND, 3, -2.4f))), ItemTags.SWORDS, ItemTags.WEAPON_ENCHANTABLE);
        tag(register("iron_helmet", p -> new Item(p.humanoidArmor(ArmorMaterials.IRON, ArmorType.HELMET))), ItemTags.HEAD_ARMOR, ItemTags.ARMOR_ENCHANTABLE);
        // Spawn eggs of the vanilla monsters registered, to hatch a mob to fight, and what the zombie's loot gives.
        of("rotten_flesh");
        register("zombie_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(EntityTypes.ZOMBIE)));
        register("skeleton_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(EntityTypes.SKELETON)));
        register("gold_block", p -> new BlockItem(Blocks.GOLD_BLOCK, p));
        register("grass_block", p -> new BlockItem(Blocks.GRASS_BLOCK, p));
        for (Block block : BuiltInRegistries.BLOCK.stream().toList()) {
            String name = BuiltInRegistries.BLOCK.getKey(block).getPath();
            if (name.endsWith("_carpet") || name.equals("emerald_block") || name.equals("torch") || name.equals("campfire")) register(name, p -> new BlockItem(block, p));
            if (name.endsWith("_carpet") && !name.equals("moss_carpet")) tag(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(name)), ItemTags.WOOL_CARPETS);
        }
    }

    /** The coloured variants of one item. */
    public record Colored(Item lime, Item red) {}

    private static Item of(String name) { return register(name, Item::new); }

    /** A damageable vanilla item, with its item tags. */
    @SafeVarargs
    private static Item gear(String name, int durability, TagKey<Item>... tags) { return tag(register(name, p -> new Item(p.durability(durability))), tags); }

    @SafeVarargs
    private static Item tag(Item item, TagKey<Item>... tags) {
        ((Holder.Reference<Item>) BuiltInRegistries.ITEM.wrapAsHolder(item)).bindTags(java.util.List.of(tags));
        return item;
    }

    private static Item register(String name, java.util.function.Function<Item.Properties, Item> item) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, item.apply(new Item.Properties().setId(key)));
    }
}
