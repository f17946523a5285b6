/* Plain stand-in for Minecraft's PlacementFilter: only the members this mod calls. */
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PlacementFilter {
    protected abstract boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos);

    public abstract PlacementModifierType<?> type();
}
