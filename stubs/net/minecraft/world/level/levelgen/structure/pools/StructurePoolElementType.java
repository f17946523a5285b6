/* Plain stand-in for Minecraft's StructurePoolElementType: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.MapCodec;

public interface StructurePoolElementType<P extends StructurePoolElement> {
    StructurePoolElementType<SinglePoolElement> SINGLE = () -> SinglePoolElement.CODEC;
    StructurePoolElementType<LegacySinglePoolElement> LEGACY = () -> LegacySinglePoolElement.CODEC;

    MapCodec<P> codec();
}
