/* Plain stand-in for Minecraft's Fluid: only the members this mod calls. A fluid keeps the tag it belongs to and its one state. */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public class Fluid {
    private final @Nullable TagKey<Fluid> tag;
    private final FluidState state = new FluidState(this);

    protected Fluid() { this(null); }
    Fluid(@Nullable TagKey<Fluid> tag) { this.tag = tag; }

    public FluidState defaultFluidState() { return state; }
    public boolean is(TagKey<Fluid> tag) { return tag.equals(this.tag); }
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
}
