/* Plain stand-in for Minecraft's BucketItem: only the members this mod calls; it keeps its fluid. */
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) { super(properties); this.content = content; }
}
