/*
 * Replaces blocks while a structure template is placed, mapping each block's registry id through a
 * fixed table of id strings. process looks up the replacement for the incoming block in a
 * per-instance cache, filled once per block by target, and then rebuilds the state on the new
 * block, copying each property that both blocks define by name. Exact id entries win over family
 * entries; a missing, unparsable or unregistered target, or one that resolves to the same block,
 * leaves the block untouched.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/** Swaps blocks by id, keeping the properties both blocks share. Ids without an entry are
 *  left alone; an entry whose key and value both end in {@code *} swaps a whole family by
 *  id prefix. */
public final class RepaintProcessor implements StructureProcessor {
    /**
     * The JSON form is an object named blocks whose string keys and values are block ids or family
     * patterns.
     */
    public static final MapCodec<RepaintProcessor> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .fieldOf("blocks")
            .xmap(RepaintProcessor::new, p -> p.blocks);

    private final Map<String, String> blocks;
    /**
     * Holds misses as empty Optionals too, so each distinct block is resolved once for the life of
     * this processor.
     */
    private final Map<Block, Optional<Block>> resolved = new ConcurrentHashMap<>();

    public RepaintProcessor(Map<String, String> blocks) {
        // The table is copied, so later changes to the caller's map do not reach this processor.
        this.blocks = Collections.unmodifiableMap(new LinkedHashMap<>(blocks));
    }

    public Map<String, String> blocks() {
        return blocks;
    }

    @Override
    public MapCodec<? extends StructureProcessor> codec() {
        return CODEC;
    }

    @Override
    public StructureTemplate.@Nullable StructureBlockInfo process(LevelReader level, BlockPos targetPosition,
            BlockPos referencePos, StructureTemplate.StructureBlockInfo originalBlockInfo,
            StructureTemplate.StructureBlockInfo processedBlockInfo, StructurePlaceSettings settings,
            @Nullable StructureTemplate template) {
        if (processedBlockInfo == null) {
            return null;
        }
        BlockState from = processedBlockInfo.state();
        // Resolution depends only on the block, not its state, so all states of one block share
        // one entry.
        Optional<Block> to = resolved.computeIfAbsent(from.getBlock(), this::target);
        if (to.isEmpty()) {
            return processedBlockInfo;
        }
        // carry over the properties both blocks share (facing, stairs shape, slab type)
        BlockState out = to.get().defaultBlockState();
        for (Property<?> p : from.getProperties()) {
            out = copy(from, out, p);
        }
        return new StructureTemplate.StructureBlockInfo(processedBlockInfo.pos(), out, processedBlockInfo.nbt());
    }

    private Optional<Block> target(Block block) {
        String id = BuiltInRegistries.BLOCK.getKey(block).toString();
        String name = blocks.get(id);
        if (name == null) {
            // family keys ("*" suffix on both sides): the first matching prefix wins
            for (Map.Entry<String, String> e : blocks.entrySet()) {
                String key = e.getKey();
                if (key.endsWith("*") && e.getValue().endsWith("*")) {
                    // Example: key minecraft:oak_* with value minecraft:birch_* turns
                    // minecraft:oak_stairs into minecraft:birch_stairs by keeping the suffix after
                    // the prefix.
                    String prefix = key.substring(0, key.length() - 1);
                    if (id.startsWith(prefix)) {
                        name = e.getValue().substring(0, e.getValue().length() - 1)
                                + id.substring(prefix.length());
                        break;
                    }
                }
            }
        }
        if (name == null) {
            return Optional.empty();
        }
        Identifier target = Identifier.tryParse(name);
        return target == null ? Optional.empty()
                : BuiltInRegistries.BLOCK.getOptional(target).filter(b -> b != block);
    }

    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState out, Property<T> p) {
        Property<?> twin = out.getBlock().getStateDefinition().getProperty(p.getName());
        // Values travel by name, so a facing of north carries over between two blocks that both
        // have a facing property with a north value.
        return twin == null ? out : set(out, twin, p.getName(from.getValue(p)));
    }

    /** Sets {@code p} from a value name; a value the property does not accept leaves
     *  {@code out} unchanged. */
    private static <U extends Comparable<U>> BlockState set(BlockState out, Property<U> p, String value) {
        // A target property with the same name but a different value set, such as a narrower
        // range, silently keeps its default.
        return p.getValue(value).<BlockState>map(v -> out.setValue(p, v)).orElse(out);
    }
}
