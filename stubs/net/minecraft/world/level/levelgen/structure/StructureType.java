/* Plain stand-in for Minecraft's StructureType: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
