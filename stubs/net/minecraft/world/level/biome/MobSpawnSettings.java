/* Plain stand-in for Minecraft's MobSpawnSettings: only the members this mod calls. A plain biome spawns nothing. */
package net.minecraft.world.level.biome;

import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public WeightedList<SpawnerData> getMobs(MobCategory category) { return WeightedList.of(); }

    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {}
}
