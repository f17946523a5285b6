/* Plain stand-in for Minecraft's Fluids: only the members this mod calls. */
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid(null);
    public static final FlowingFluid WATER = new FlowingFluid(FluidTags.WATER) {};
    public static final FlowingFluid LAVA = new FlowingFluid(FluidTags.LAVA) {};
}
