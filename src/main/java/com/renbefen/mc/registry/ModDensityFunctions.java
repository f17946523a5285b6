/*
 * Sets up three registers under "renbefen" (density-function types, surface-rule condition
 * sources and placement-modifier types) so that worldgen data can name these custom pieces by id.
 * Each entry only gives the game a codec, and that codec decides how the JSON for the piece is
 * parsed and which object is built. Density types and surface conditions are registered in the
 * static block and their returned holders are dropped, so only data refers to them. Placement
 * modifiers keep their holders in fields.
 */
package com.renbefen.mc.registry;

import com.mojang.serialization.MapCodec;
import com.renbefen.mc.world.planes.AtHeightDensity;
import com.renbefen.mc.world.planes.DuneDensity;
import com.renbefen.mc.world.planes.FlattenDensity;
import com.renbefen.mc.world.planes.HollowDensity;
import com.renbefen.mc.world.planes.LandMaskDensity;
import com.renbefen.mc.world.planes.MesaDensity;
import com.renbefen.mc.world.planes.MesaSurfaceDensity;
import com.renbefen.mc.world.planes.PhyrexiaClearFilter;
import com.renbefen.mc.world.planes.PhyrexiaDensity;
import com.renbefen.mc.world.planes.PhyrexiaPartCondition;
import com.renbefen.mc.world.planes.PlaneMapDensity;
import com.renbefen.mc.world.planes.PyruleaDensity;
import com.renbefen.mc.world.planes.PyruleaPartCondition;
import com.renbefen.mc.world.planes.ShardsDensity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The density-function types, surface conditions and placement modifiers
 * Renbefen registers.
 */
public final class ModDensityFunctions {
    private ModDensityFunctions() {
    }

    /**
     * Each entry maps an id such as "renbefen:land_mask" to the MapCodec that decodes a density
     * function of that type from worldgen JSON.
     */
    public static final DeferredRegister<MapCodec<? extends DensityFunction>> DENSITY_TYPES =
            DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, "renbefen");

    /** Surface condition sources. */
    public static final DeferredRegister<MapCodec<? extends SurfaceRules.ConditionSource>> SURFACE_CONDITIONS =
            DeferredRegister.create(Registries.MATERIAL_CONDITION, "renbefen");
    /**
     * Unlike the other two registers, this one holds PlacementModifierType objects rather than
     * bare codecs.
     */
    public static final DeferredRegister<net.minecraft.world.level.levelgen.placement.PlacementModifierType<?>>
            PLACEMENT_MODIFIERS = DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE,
                    "renbefen");
    /**
     * The outer lambda is the supplier that DeferredRegister calls. The inner lambda is the
     * PlacementModifierType itself, whose single method returns the codec, so the type is only a
     * wrapper around PhyrexiaClearFilter.CODEC.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.placement.PlacementModifierType<?>,
            net.minecraft.world.level.levelgen.placement.PlacementModifierType<PhyrexiaClearFilter>>
            PHYREXIA_CLEAR = PLACEMENT_MODIFIERS.register("phyrexia_clear",
            () -> () -> PhyrexiaClearFilter.CODEC);
    /**
     * Same wrapper pattern; "renbefen:off_settlements" is the id placed-feature JSON must use.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.placement.PlacementModifierType<?>,
            net.minecraft.world.level.levelgen.placement.PlacementModifierType<
                    com.renbefen.mc.world.planes.OffSettlementsFilter>>
            OFF_SETTLEMENTS = PLACEMENT_MODIFIERS.register("off_settlements",
            () -> () -> com.renbefen.mc.world.planes.OffSettlementsFilter.CODEC);
    /**
     * Same pattern again; the type holds no state beyond the codec it returns.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.placement.PlacementModifierType<?>,
            net.minecraft.world.level.levelgen.placement.PlacementModifierType<
                    com.renbefen.mc.world.planes.ClearOfFilter>>
            CLEAR_OF = PLACEMENT_MODIFIERS.register("clear_of",
            () -> () -> com.renbefen.mc.world.planes.ClearOfFilter.CODEC);

    static {
        // These entries are queued when the class is first initialised. The string passed here,
        // not the class name, is what JSON refers to, and each must be unique within
        // DENSITY_TYPES.
        DENSITY_TYPES.register("land_mask", () -> LandMaskDensity.MAP_CODEC);
        DENSITY_TYPES.register("plane_map", () -> PlaneMapDensity.MAP_CODEC);
        DENSITY_TYPES.register("mesas", () -> MesaDensity.MAP_CODEC);
        DENSITY_TYPES.register("mesa_surface", () -> MesaSurfaceDensity.MAP_CODEC);
        DENSITY_TYPES.register("dunes", () -> DuneDensity.MAP_CODEC);
        DENSITY_TYPES.register("pyrulea", () -> PyruleaDensity.MAP_CODEC);
        DENSITY_TYPES.register("shards", () -> ShardsDensity.MAP_CODEC);
        DENSITY_TYPES.register("flatten", () -> FlattenDensity.MAP_CODEC);
        DENSITY_TYPES.register("phyrexia", () -> PhyrexiaDensity.MAP_CODEC);
        DENSITY_TYPES.register("hollow", () -> HollowDensity.MAP_CODEC);
        DENSITY_TYPES.register("at_height", () -> AtHeightDensity.MAP_CODEC);
        // Surface conditions go to SURFACE_CONDITIONS, not DENSITY_TYPES. Their CODEC decodes a
        // condition source used inside surface rules.
        SURFACE_CONDITIONS.register("phyrexia_part", () -> PhyrexiaPartCondition.CODEC);
        SURFACE_CONDITIONS.register("pyrulea_part", () -> PyruleaPartCondition.CODEC);
    }
}
