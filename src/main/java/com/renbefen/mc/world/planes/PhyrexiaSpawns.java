/*
 * Adds New Phyrexia spawn placements to every registered entity type in the land or water mob
 * categories. onSpawnPlacements walks the entity registry and sorts each type by category, with
 * monsters and other categories left alone. For each land or water type it registers an extra
 * predicate joined with OR. That predicate answers true only for natural or chunk-generation
 * spawns in New Phyrexia, on a solid block for land mobs or in water for water mobs.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.world.PlaneGuard;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Spawn placements for New Phyrexia. Land creatures and ambient mobs may spawn there on
 * anything solid, water mobs inside water. The rules are added with OR, so every other
 * placement on the same mobs still applies.
 */
public final class PhyrexiaSpawns {
    private PhyrexiaSpawns() {}

    private static final Set<MobCategory> LAND = Set.of(
            MobCategory.CREATURE, MobCategory.AMBIENT);
    private static final Set<MobCategory> WATER = Set.of(
            MobCategory.WATER_CREATURE, MobCategory.WATER_AMBIENT,
            MobCategory.UNDERGROUND_WATER_CREATURE, MobCategory.AXOLOTLS);

    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        for (var type : BuiltInRegistries.ENTITY_TYPE) {
            MobCategory category = type.getCategory();
            // Land is checked first; the else leaves every type outside both sets untouched.
            if (LAND.contains(category)) widen(event, type, false);
            else if (WATER.contains(category)) widen(event, type, true);
        }
    }

    private static <T extends Entity> void widen(RegisterSpawnPlacementsEvent event,
                                                 EntityType<T> type, boolean water) {
        try {
            // With OR, a spawn is allowed if this rule or any existing placement for the type
            // allows it.
            event.register(type, (t, level, reason, pos, random) ->
                            phyrexian(level, reason, pos, water),
                    RegisterSpawnPlacementsEvent.Operation.OR);
        } catch (NullPointerException | IllegalStateException ignored) {
            // a type that takes no placement is skipped
        }
    }

    private static boolean phyrexian(ServerLevelAccessor level, EntitySpawnReason reason,
                                     BlockPos pos, boolean water) {
        // Spawners, eggs, commands and other reasons get false from this rule and depend on the
        // other placements alone.
        if (reason != EntitySpawnReason.NATURAL && reason != EntitySpawnReason.CHUNK_GENERATION) {
            return false;
        }
        if (!level.getLevel().dimension().equals(PlaneGuard.NEW_PHYREXIA)) return false;
        // Water mobs need water at their own block; land mobs need a solid block directly beneath.
        return water ? level.getFluidState(pos).is(FluidTags.WATER)
                : level.getBlockState(pos.below()).isSolid();
    }
}
