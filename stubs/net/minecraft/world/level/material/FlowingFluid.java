/* Plain stand-in for Minecraft's FlowingFluid: only the members this mod calls. */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public abstract class FlowingFluid extends Fluid {
    protected FlowingFluid() {}
    FlowingFluid(TagKey<Fluid> tag) { super(tag); }
}
