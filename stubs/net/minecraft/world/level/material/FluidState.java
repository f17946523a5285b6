/* Plain stand-in for Minecraft's FluidState: only the members this mod calls. */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
    public boolean is(Fluid fluid) { return this.fluid == fluid; }
    /** The block the fluid stands in the level as. */
    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(this); }
}
