/*
 * Declares every block of the mod in one DeferredRegister under the "renbefen" namespace, each
 * with its own property settings, and pairs most of them with a simple block item in
 * ModItems.ITEMS. Java runs static initialisers top to bottom. The shrine loop therefore registers
 * first, then the field initialisers run in order, and the closing static block adds items for
 * fields that by then hold their holders. The two fluid blocks are built from ModFluids holders
 * and get no item. SHRINES is the only lookup table; every other block is reached through its own
 * field.
 */
package com.renbefen.mc.registry;

import com.renbefen.mc.core.progress.Spark;
import com.renbefen.mc.crafting.ScriptoriumBlock;
import com.renbefen.mc.crafting.WorkstationBlock;
import com.renbefen.mc.duel.DuelingAltarBlock;
import com.renbefen.mc.progress.ManaShrineBlock;
import com.renbefen.mc.world.CanopyBlock;
import com.renbefen.mc.world.CloudBlock;
import com.renbefen.mc.world.IchorBlock;
import com.renbefen.mc.world.NecrogenBlock;
import com.renbefen.mc.world.TarBlock;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blocks: one mana shrine per spark colour, the duel altar, the workstations,
 * the fluid blocks and the terrain blocks. All but the fluids get a BlockItem.
 */
public final class ModBlocks {
    /**
     * Entries are only queued here. Each block object is built later from its factory lambda when
     * the register fires, so a holder has no value before that.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("renbefen");

    /**
     * An EnumMap keeps one shrine holder per colour and iterates in the enum's declared order.
     * Within this class it is filled only by the static block below.
     */
    public static final Map<Spark.Color, DeferredBlock<ManaShrineBlock>> SHRINES =
            new EnumMap<>(Spark.Color.class);

    static {
        for (Spark.Color c : Spark.Color.values()) {
            // Locale.ROOT keeps the id independent of the machine's locale, so a display string
            // such as "Blue" gives "blue_mana_shrine". Two colours with the same display string
            // would produce the same id.
            String name = c.display.toLowerCase(java.util.Locale.ROOT) + "_mana_shrine";
            // The factory captures the loop's colour, so each shrine instance is built knowing its
            // colour. All shrines share hardness 3.0, blast resistance 1200 and a constant light
            // level of 11 whatever the state, and drop only with the correct tool.
            var block = BLOCKS.registerBlock(name, p -> new ManaShrineBlock(p, c),
                    p -> p.strength(3.0f, 1200.0f).lightLevel(s -> 11).requiresCorrectToolForDrops());
            // Shrines get their item inside the loop because their holders exist only as the local
            // variable and the map entry, not as named fields.
            ModItems.ITEMS.registerSimpleBlockItem(block);
            SHRINES.put(c, block);
        }
    }

    public static final DeferredBlock<ScriptoriumBlock> SCRIPTORIUM =
            BLOCKS.registerBlock("scriptorium", ScriptoriumBlock::new,
                    p -> p.strength(2.5f).sound(SoundType.WOOD));

    public static final DeferredBlock<DuelingAltarBlock> DUELING_ALTAR =
            BLOCKS.registerBlock("dueling_altar", DuelingAltarBlock::new,
                    p -> p.strength(3.0f, 1200.0f).requiresCorrectToolForDrops().lightLevel(s -> 7));

    /**
     * The shredder and the press share WorkstationBlock and differ only in the Kind passed to its
     * constructor and in hardness, 2.5 against 3.0.
     */
    public static final DeferredBlock<WorkstationBlock> CARD_SHREDDER =
            BLOCKS.registerBlock("card_shredder", p -> new WorkstationBlock(p, WorkstationBlock.Kind.SHREDDER),
                    p -> p.strength(2.5f).sound(SoundType.WOOD));
    public static final DeferredBlock<WorkstationBlock> PRINTING_PRESS =
            BLOCKS.registerBlock("printing_press", p -> new WorkstationBlock(p, WorkstationBlock.Kind.PRESS),
                    p -> p.strength(3.0f).sound(SoundType.WOOD));

    /** The ichor fluid block. */
    public static final DeferredBlock<IchorBlock> ICHOR =
            BLOCKS.registerBlock("ichor", p -> new IchorBlock(ModFluids.ICHOR.get(), p),
                    p -> p.mapColor(MapColor.COLOR_BLACK).replaceable().noCollision().strength(100.0f)
                            .pushReaction(PushReaction.DESTROY).noLootTable().liquid().sound(SoundType.EMPTY));

    /** The necrogen fluid block: green and faintly luminous. */
    public static final DeferredBlock<NecrogenBlock> NECROGEN =
            BLOCKS.registerBlock("necrogen", p -> new NecrogenBlock(ModFluids.NECROGEN.get(), p),
                    p -> p.mapColor(MapColor.COLOR_LIGHT_GREEN).replaceable().noCollision().strength(100.0f)
                            .lightLevel(s -> 12).pushReaction(PushReaction.DESTROY).noLootTable().liquid()
                            .sound(SoundType.EMPTY));

    // Canopy layers, from soft moss to the unbreakable shell, which no mob
    // spawns on.
    public static final DeferredBlock<CanopyBlock> CANOPY_MOSS =
            BLOCKS.registerBlock("canopy_moss", CanopyBlock::new,
                    p -> p.mapColor(MapColor.COLOR_GREEN).strength(0.1f).sound(SoundType.MOSS));
    public static final DeferredBlock<CanopyBlock> CANOPY_SOIL =
            BLOCKS.registerBlock("canopy_soil", CanopyBlock::new,
                    p -> p.mapColor(MapColor.DIRT).strength(0.5f).sound(SoundType.GRAVEL));
    /**
     * Hardness 1.5 with resistance 6.0, and it drops only when mined with the correct tool.
     */
    public static final DeferredBlock<CanopyBlock> CANOPY_STONE =
            BLOCKS.registerBlock("canopy_stone", CanopyBlock::new,
                    p -> p.mapColor(MapColor.STONE).strength(1.5f, 6.0f).requiresCorrectToolForDrops());
    /**
     * A destroy time of -1 makes the shell unbreakable in survival, and 3,600,000 resistance
     * matches what vanilla gives bedrock. With no loot table, it drops nothing even if removed by
     * other means.
     */
    public static final DeferredBlock<CanopyBlock> CANOPY_SHELL =
            BLOCKS.registerBlock("canopy_shell", CanopyBlock::new,
                    p -> p.mapColor(MapColor.STONE).strength(-1.0f, 3_600_000.0f).noLootTable()
                            .isValidSpawn((s, l, pos, t) -> false));
    // Clouds are real blocks: see-through, never suffocating, and no mob spawns
    // on them.
    public static final DeferredBlock<CloudBlock> CLOUD =
            BLOCKS.registerBlock("cloud", CloudBlock::new,
                    p -> p.mapColor(MapColor.SNOW).strength(0.2f).sound(SoundType.WOOL).noOcclusion()
                            .noLootTable().isValidSpawn((s, l, pos, t) -> false)
                            .isRedstoneConductor((s, l, pos) -> false).isSuffocating((s, l, pos) -> false)
                            .isViewBlocking((s, l, pos) -> false));
    // Tar slows walking and jumping; no mob spawns on it.
    public static final DeferredBlock<TarBlock> TAR =
            BLOCKS.registerBlock("tar", TarBlock::new,
                    p -> p.mapColor(MapColor.COLOR_BLACK).strength(0.6f).sound(SoundType.HONEY_BLOCK)
                            .speedFactor(0.4f).jumpFactor(0.5f).noLootTable()
                            .isValidSpawn((s, l, pos, t) -> false));

    static {
        // This block sits after all the fields it reads because Java rejects a static initialiser
        // that reads a later-declared static field by simple name. ICHOR and NECROGEN are absent
        // from it, so the fluid blocks have no item.
        ModItems.ITEMS.registerSimpleBlockItem(SCRIPTORIUM);
        ModItems.ITEMS.registerSimpleBlockItem(DUELING_ALTAR);
        ModItems.ITEMS.registerSimpleBlockItem(CARD_SHREDDER);
        ModItems.ITEMS.registerSimpleBlockItem(PRINTING_PRESS);
        // All terrain blocks share this loop. A new terrain block needs both a field above and an
        // entry in this list, or it will exist without an item.
        for (var b : List.of(CANOPY_MOSS, CANOPY_SOIL, CANOPY_STONE, CANOPY_SHELL, CLOUD, TAR)) {
            ModItems.ITEMS.registerSimpleBlockItem(b);
        }
    }

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ModBlocks() {
    }
}
