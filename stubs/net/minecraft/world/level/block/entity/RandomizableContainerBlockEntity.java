/* Plain stand-in for Minecraft's RandomizableContainerBlockEntity: only the members this mod calls. It keeps the loot table it was given or its data names. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.loot.LootTable;
import org.jspecify.annotations.Nullable;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity implements RandomizableContainer {
    protected @Nullable ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public @Nullable ResourceKey<LootTable> getLootTable() { return lootTable; }
    public void setLootTable(@Nullable ResourceKey<LootTable> table, long seed) {
        lootTable = table;
        lootTableSeed = seed;
    }

    /**
     * Reads only the loot table and seed, never the items; a missing name or one with an empty
     * path leaves the table unchanged.
     */
    @Override protected void loadAdditional(ValueInput input) {
        Identifier table = Identifier.tryParse(input.getStringOr("LootTable", ""));
        if (table != null && !table.getPath().isEmpty()) setLootTable(ResourceKey.create(Registries.LOOT_TABLE, table), input.getLongOr("LootTableSeed", 0L));
    }
}
