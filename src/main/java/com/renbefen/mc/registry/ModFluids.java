/*
 * Declares two custom fluids, ichor and necrogen, each as a fluid type plus a source and a flowing
 * fluid, through two deferred registers that ModRegistries attaches to the mod bus. Every entry is
 * a supplier, so nothing is built until registration runs. At that point the source, the flowing
 * form and the fluid type refer to one another through their holders. Each fluid's Properties
 * helper ties its three holders to a block in ModBlocks and a bucket in ModItems, and that bucket
 * looks the source fluid up here in turn.
 */
package com.renbefen.mc.registry;

import com.renbefen.mc.world.HeavyFluidType;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Fluids. Registered into {@link NeoForgeRegistries}'s fluid-type + vanilla fluid registries. */
public final class ModFluids {

    private ModFluids() {}

    /**
     * Fluid types go in NeoForge's own registry under the renbefen namespace. They carry the
     * physical, pathing and sound settings that the source and flowing forms share.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "renbefen");
    /**
     * Source and flowing fluids go in the vanilla fluid registry, and each points back to its
     * fluid type through the Properties built below.
     */
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "renbefen");

    // ICHOR: thick, non-hydrating, slows swimmers, damaging to path through.
    public static final DeferredHolder<FluidType, FluidType> ICHOR_TYPE = FLUID_TYPES.register("ichor",
            () -> new HeavyFluidType(FluidType.Properties.create()
                    .descriptionId("block.renbefen.ichor")
                    .density(3000).viscosity(6000).temperature(300)
                    .motionScale(0.07 / 30.0)
                    .canSwim(false).canDrown(true).canExtinguish(true)
                    .canHydrate(false).canConvertToSource(false).supportsBoating(false)
                    .fallDistanceModifier(0.0F)
                    .pathType(PathType.DAMAGING).adjacentPathType(null)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL_LAVA)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY_LAVA)));

    /**
     * This is the still, placeable form. Each supplier calls the helper anew, so the source and
     * the flowing fluid never share one Properties instance.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> ICHOR = FLUIDS.register("ichor",
            () -> new BaseFlowingFluid.Source(ichorProperties()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_ICHOR = FLUIDS.register("flowing_ichor",
            () -> new BaseFlowingFluid.Flowing(ichorProperties()));

    /**
     * This can name ICHOR and FLOWING_ICHOR while they are being defined because it only runs
     * inside their suppliers, after every static field of this class has been assigned.
     */
    private static BaseFlowingFluid.Properties ichorProperties() {
        // These flow settings match lava's Overworld behaviour. A tick delay of 30 makes the fluid
        // update far more slowly than water, and a level drop of 2 per block halves how far it
        // spreads from a source. A slope search of 2 limits how far it looks for a downhill edge.
        return new BaseFlowingFluid.Properties(ICHOR_TYPE, ICHOR, FLOWING_ICHOR)
                .block(ModBlocks.ICHOR).bucket(ModItems.ICHOR_BUCKET)
                .tickRate(30).slopeFindDistance(2).levelDecreasePerBlock(2);
    }

    // NECROGEN: thick, glowing, damaging to path through and beside.
    public static final DeferredHolder<FluidType, FluidType> NECROGEN_TYPE = FLUID_TYPES.register("necrogen",
            () -> new HeavyFluidType(FluidType.Properties.create()
                    .descriptionId("block.renbefen.necrogen")
                    .lightLevel(12)
                    .density(3000).viscosity(6000).temperature(1000)
                    .motionScale(0.07 / 30.0)
                    .canSwim(false).canDrown(true).canExtinguish(false)
                    .canHydrate(false).canConvertToSource(false).supportsBoating(false)
                    .fallDistanceModifier(0.5F)
                    .pathType(PathType.DAMAGING).adjacentPathType(PathType.DAMAGING_IN_NEIGHBOR)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL_LAVA)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY_LAVA)));

    /**
     * NECROGEN follows the same pattern as ICHOR; only the fluid type, block and bucket differ,
     * because necrogen() uses the same flow settings.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> NECROGEN = FLUIDS.register("necrogen",
            () -> new BaseFlowingFluid.Source(necrogen()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_NECROGEN =
            FLUIDS.register("flowing_necrogen", () -> new BaseFlowingFluid.Flowing(necrogen()));

    /**
     * This helper plays the same role as ichorProperties and works for the same reason: it is only
     * called from inside the NECROGEN and FLOWING_NECROGEN suppliers.
     */
    private static BaseFlowingFluid.Properties necrogen() {
        return new BaseFlowingFluid.Properties(NECROGEN_TYPE, NECROGEN, FLOWING_NECROGEN)
                .block(ModBlocks.NECROGEN).bucket(ModItems.NECROGEN_BUCKET)
                .tickRate(30).slopeFindDistance(2).levelDecreasePerBlock(2);
    }
}
