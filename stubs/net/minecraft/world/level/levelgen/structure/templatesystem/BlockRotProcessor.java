/* Plain stand-in for Minecraft's BlockRotProcessor: only the members this mod calls; it keeps every block. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public class BlockRotProcessor implements StructureProcessor {
    public static final MapCodec<BlockRotProcessor> CODEC =
            Codec.floatRange(0, 1).fieldOf("integrity").xmap(BlockRotProcessor::new, p -> p.integrity);

    private final float integrity;

    public BlockRotProcessor(float integrity) {
        this.integrity = integrity;
    }

    @Override
    public MapCodec<? extends StructureProcessor> codec() {
        return CODEC;
    }

    @Override
    public StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos targetPosition, BlockPos referencePos,
            StructureTemplate.StructureBlockInfo originalBlockInfo, StructureTemplate.StructureBlockInfo processedBlockInfo,
            StructurePlaceSettings settings, StructureTemplate template) {
        // Keeps every block whatever the integrity, unlike Minecraft, which drops each with chance
        // one minus integrity.
        return processedBlockInfo;
    }
}
