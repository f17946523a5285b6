/* Plain stand-in for Minecraft's StructureProcessor: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

/**
 * An interface here; Minecraft's StructureProcessor is an abstract class.
 */
public interface StructureProcessor {
    MapCodec<? extends StructureProcessor> codec();

    StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos targetPosition, BlockPos referencePos,
            StructureTemplate.StructureBlockInfo originalBlockInfo, StructureTemplate.StructureBlockInfo processedBlockInfo,
            StructurePlaceSettings settings, StructureTemplate template);
}
