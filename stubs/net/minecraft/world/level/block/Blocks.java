/* Plain stand-in for Minecraft's Blocks: only the vanilla blocks this mod calls or its data names, each registered under its id (with the light it gives, if any). */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/**
 * Each block gets only the collision, occlusion, replaceability and light written here, none of
 * the strength, sound or map colour Minecraft sets. Most are plain Block, where Minecraft gives
 * them a class with its own behaviour.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(Properties.of().air().noCollision().replaceable()));
    public static final Block AZALEA = register("azalea", new Block(Properties.of()));
    public static final LeavesBlock AZALEA_LEAVES = register("azalea_leaves", new LeavesBlock(Properties.of().noOcclusion()));
    public static final Block BARRIER = register("barrier", new Block(Properties.of()));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of()));
    public static final Block BELL = register("bell", new Block(Properties.of()));
    public static final Block BONE_BLOCK = register("bone_block", new Block(Properties.of()));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new Block(Properties.of().noCollision()));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(Properties.of()));
    public static final Block BUSH = register("bush", new Block(Properties.of().noCollision().replaceable()));
    /**
     * Gives 15 in every state, unlike Minecraft, where a campfire gives light only while lit.
     */
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of().lightLevel(s -> 15)));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().air().noCollision().replaceable()));
    public static final ChestBlock CHEST = register("chest", new ChestBlock(Properties.of().noOcclusion()));
    public static final Block CHISELED_TUFF = register("chiseled_tuff", new Block(Properties.of()));
    public static final Block CHISELED_TUFF_BRICKS = register("chiseled_tuff_bricks", new Block(Properties.of()));
    public static final Block CLAY = register("clay", new Block(Properties.of()));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of()));
    public static final ComposterBlock COMPOSTER = register("composter", new ComposterBlock(Properties.of().noOcclusion()));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().lightLevel(s -> 10)));
    public static final Block DEAD_BUSH = register("dead_bush", new Block(Properties.of().noCollision().replaceable()));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of()));
    public static final Block FIREFLY_BUSH = register("firefly_bush", new Block(Properties.of().noCollision().lightLevel(s -> 2)));
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", new Block(Properties.of()));
    public static final LeavesBlock FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", new LeavesBlock(Properties.of().noOcclusion()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Properties.of()));
    public static final Block GRANITE = register("granite", new Block(Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of()));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of()));
    public static final Block HAY_BLOCK = register("hay_block", new Block(Properties.of()));
    public static final LeavesBlock JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(Properties.of().noOcclusion()));
    public static final LadderBlock LADDER = register("ladder", new LadderBlock(Properties.of().noOcclusion()));
    public static final LanternBlock LANTERN = register("lantern", new LanternBlock(Properties.of().noOcclusion().lightLevel(s -> 15)));
    public static final LiquidBlock LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().noCollision().replaceable().liquid().lightLevel(s -> 15)));
    /**
     * Has no collision here, unlike Minecraft, where a lily pad has a thin box that entities stand
     * on.
     */
    public static final Block LILY_PAD = register("lily_pad", new Block(Properties.of().noCollision()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().lightLevel(s -> 3)));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(Properties.of()));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of()));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of()));
    public static final Block MUD = register("mud", new Block(Properties.of()));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block(Properties.of()));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(Properties.of()));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of()));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", new Block(Properties.of().lightLevel(s -> 15)));
    public static final Block PINK_PETALS = register("pink_petals", new Block(Properties.of().noCollision()));
    public static final Block PODZOL = register("podzol", new Block(Properties.of()));
    public static final Block POLISHED_TUFF = register("polished_tuff", new Block(Properties.of()));
    public static final Block POPPY = register("poppy", new Block(Properties.of().noCollision()));
    public static final Block PRISMARINE = register("prismarine", new Block(Properties.of()));
    public static final Block RED_MUSHROOM = register("red_mushroom", new Block(Properties.of().noCollision()));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(Properties.of()));
    public static final Block SAND = register("sand", new Block(Properties.of()));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(Properties.of().lightLevel(s -> 15)));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new Block(Properties.of()));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", new Block(Properties.of()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of()));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of()));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of()));
    public static final Block STONE = register("stone", new Block(Properties.of()));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Properties.of().noCollision().replaceable()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Properties.of().noCollision()));
    public static final Block TUFF = register("tuff", new Block(Properties.of()));
    public static final Block TUFF_BRICKS = register("tuff_bricks", new Block(Properties.of()));
    public static final Block TUFF_BRICK_SLAB = register("tuff_brick_slab", new Block(Properties.of()));
    public static final VaultBlock VAULT = register("vault", new VaultBlock(Properties.of().noOcclusion()));
    public static final VineBlock VINE = register("vine", new VineBlock(Properties.of().noCollision().replaceable()));
    public static final LiquidBlock WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().noCollision().replaceable().liquid()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new Block(Properties.of()));
    public static final Block WILDFLOWERS = register("wildflowers", new Block(Properties.of().noCollision()));
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Block(Properties.of()));
    /**
     * Only the unaffected and oxidized stages, each plain and waxed; Minecraft also has exposed
     * and weathered ones.
     */
    public static final WeatheringCopperCollection CUT_COPPER = new WeatheringCopperCollection(
            new WeatheringCopperCollection.ByState<>(register("cut_copper", new Block(Properties.of())), register("oxidized_cut_copper", new Block(Properties.of()))),
            new WeatheringCopperCollection.ByState<>(register("waxed_cut_copper", new Block(Properties.of())), register("waxed_oxidized_cut_copper", new Block(Properties.of()))));
    public static final WeatheringCopperCollection COPPER_CHAIN = new WeatheringCopperCollection(
            new WeatheringCopperCollection.ByState<>(register("copper_chain", new Block(Properties.of().noOcclusion())), register("oxidized_copper_chain", new Block(Properties.of().noOcclusion()))),
            new WeatheringCopperCollection.ByState<>(register("waxed_copper_chain", new Block(Properties.of().noOcclusion())), register("waxed_oxidized_copper_chain", new Block(Properties.of().noOcclusion()))));

    static {
        // The vanilla blocks the mod names only by id (the duel arena themes), registered the same way.
        for (String id : java.util.List.of(
                "black_concrete", "blackstone", "blue_ice", "cherry_leaves", "cherry_planks", "chiseled_deepslate",
                "chiseled_polished_blackstone", "chiseled_quartz_block", "chiseled_red_sandstone", "chiseled_sandstone",
                "cracked_deepslate_tiles", "cut_sandstone", "cyan_concrete", "dark_prismarine", "deepslate",
                "deepslate_bricks", "deepslate_tiles", "gilded_blackstone", "gray_concrete", "green_terracotta",
                "light_blue_concrete", "magenta_concrete", "mossy_stone_bricks", "nether_bricks", "packed_ice",
                "polished_blackstone", "polished_blackstone_bricks", "polished_deepslate",
                "prismarine_bricks", "quartz_bricks", "quartz_pillar", "raw_gold_block", "red_concrete",
                "red_nether_bricks", "red_terracotta", "rooted_dirt", "sandstone", "smooth_quartz",
                "smooth_stone", "white_wool")) register(id, new Block(Properties.of()));
        // The vanilla blocks the shipped data names only by id (world generation, structure templates and their processors,
        // Orazca's builder, the scriptorium's influences, quests, loot) and the carpets of the wool_carpets tag.
        for (String id : java.util.List.of(
                "amethyst_block", "andesite", "anvil", "basalt", "birch_log", "birch_planks", "black_stained_glass",
                "blast_furnace", "bookshelf", "calcite", "candle", "chiseled_bookshelf", "chiseled_stone_bricks",
                "coal_ore", "copper_ore", "cracked_stone_bricks", "cut_sandstone_slab", "dark_oak_log",
                "dark_oak_planks", "deepslate_copper_ore", "deepslate_iron_ore", "diamond_ore", "diorite", "dirt",
                "emerald_block", "glass_pane", "honeycomb_block", "iron_block", "iron_ore", "jungle_log",
                "lightning_rod", "oak_door", "oak_fence", "oak_log", "oak_planks", "oak_slab", "oxidized_copper",
                "polished_andesite", "red_wool", "sandstone_wall", "smithing_table", "smooth_basalt",
                "smooth_sandstone_slab", "spruce_log", "spruce_planks",
                "stone_brick_slab", "stone_brick_wall", "terracotta", "yellow_terracotta")) register(id, new Block(Properties.of()));
        // Short grass and fern are not replaceable here, unlike Minecraft. Moss carpet has no
        // collision here, where Minecraft's has a thin box.
        for (String id : java.util.List.of(
                "allium", "azure_bluet", "beetroots", "blue_orchid", "carrots", "cornflower",
                "fern", "hanging_roots", "lily_of_the_valley", "moss_carpet", "oxeye_daisy",
                "pale_hanging_moss", "potatoes", "short_grass", "wheat"))
            register(id, new Block(Properties.of().noCollision()));
        register("spruce_leaves", new LeavesBlock(Properties.of().noOcclusion()));
        for (String id : java.util.List.of("smooth_sandstone_stairs", "stone_brick_stairs")) register(id, new StairBlock(Properties.of()));
        for (String colour : java.util.List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black")) register(colour + "_carpet", new Block(Properties.of()));
        // Those named by id that give light, with the light they give.
        for (String id : java.util.List.of("pearlescent_froglight", "sea_lantern", "verdant_froglight")) register(id, new Block(Properties.of().lightLevel(s -> 15)));
        // A plain Block here, so it lacks the hanging and waterlogged states of Minecraft's soul
        // lantern, unlike LANTERN above.
        register("soul_lantern", new Block(Properties.of().lightLevel(s -> 10)));
        // No facing state here, unlike Minecraft's end rod.
        register("end_rod", new Block(Properties.of().noCollision().lightLevel(s -> 14)));
        // The torch a player lights to stay found in Rabiah's sandstorm.
        register("torch", new Block(Properties.of().noCollision().lightLevel(s -> 14)));
        // No facing or waterlogged states here, unlike Minecraft's amethyst cluster.
        register("amethyst_cluster", new Block(Properties.of().noCollision().lightLevel(s -> 5)));
    }

    private static <B extends Block> B register(String name, B block) { return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block); }
}
