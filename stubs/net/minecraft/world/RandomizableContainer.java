/* Plain stand-in for Minecraft's RandomizableContainer: only the members this mod calls; the table goes to the container block entity at the position. */
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;

public interface RandomizableContainer extends Container {
    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> table) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity container) container.setLootTable(table, random.nextLong());
    }
}
