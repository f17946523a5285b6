/* Plain stand-in for Minecraft's StructureStart: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public final class StructureStart {
    /** The start found where no structure is: it holds no pieces. */
    public static final StructureStart INVALID_START = new StructureStart(new ChunkPos(0, 0), new PiecesContainer(List.of()));

    private final ChunkPos chunkPos;
    private final PiecesContainer pieces;

    public StructureStart(ChunkPos chunkPos, PiecesContainer pieces) {
        this.chunkPos = chunkPos;
        this.pieces = pieces;
    }

    public List<StructurePiece> getPieces() {
        return pieces.pieces();
    }

    public boolean isValid() {
        return !pieces.pieces().isEmpty();
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public BoundingBox getBoundingBox() {
        return pieces.calculateBoundingBox();
    }
}
