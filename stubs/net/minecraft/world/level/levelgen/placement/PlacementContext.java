/* Plain stand-in for Minecraft's PlacementContext: only the members this mod calls, and the placed feature being placed, which the biome filter looks for. */
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;

public class PlacementContext {
    private final WorldGenLevel level;
    private final Optional<Holder<PlacedFeature>> topFeature;

    public PlacementContext(WorldGenLevel level) {
        this(level, Optional.empty());
    }

    public PlacementContext(WorldGenLevel level, Optional<Holder<PlacedFeature>> topFeature) {
        this.level = level;
        this.topFeature = topFeature;
    }

    public WorldGenLevel getLevel() {
        return level;
    }

    public Optional<Holder<PlacedFeature>> topFeature() {
        return topFeature;
    }
}
