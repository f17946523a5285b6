/* Plain stand-in for NeoForge's RegisterSpawnPlacementsEvent: only the members this mod calls. */
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired by the host on the mod bus; keeps each placement registered, in order. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public enum Operation { OR, REPLACE }

    /** One registration; placementType and heightmap are null when only the predicate was given. */
    public record Placement(EntityType<?> type, SpawnPlacementType placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<?> predicate, Operation operation) {
    }

    private final List<Placement> placements = new ArrayList<>();

    public RegisterSpawnPlacementsEvent() {
    }

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        placements.add(new Placement(type, placementType, heightmap, predicate, operation));
    }

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        placements.add(new Placement(type, null, null, predicate, operation));
    }

    public List<Placement> getPlacements() {
        return List.copyOf(placements);
    }
}
