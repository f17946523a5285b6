/* Plain stand-in for Minecraft's FluidModel: only the members this mod calls. An unbaked model keeps its sprites and tint. */
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.sprite.Material;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import org.jspecify.annotations.Nullable;

public class FluidModel {
    public record Unbaked(Material still, Material flowing, @Nullable Material overlay, @Nullable FluidTintSource tint) {
    }
}
