/* Plain stand-in for Minecraft's PlacementModifierType: only the members this mod calls. */
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

public interface PlacementModifierType<P> {
    MapCodec<P> codec();
}
