/* Plain stand-in for Minecraft's StructurePieceType: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public interface StructurePieceType {
    StructurePieceType JIGSAW = PoolElementStructurePiece::new;

    StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag);
}
