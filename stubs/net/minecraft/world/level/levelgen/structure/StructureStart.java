/* Plain stand-in for Minecraft's StructureStart: only the members this mod calls; a structure's pieces from the chunk it starts in, placed chunk by chunk. */
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import org.jspecify.annotations.Nullable;

public final class StructureStart {
    /** The start found where no structure is: it holds no pieces. */
    public static final StructureStart INVALID_START = new StructureStart(new ChunkPos(0, 0), new PiecesContainer(List.of()));

    private final @Nullable Structure structure;
    private final ChunkPos chunkPos;
    private final PiecesContainer pieces;

    public StructureStart(ChunkPos chunkPos, PiecesContainer pieces) {
        this(null, chunkPos, pieces);
    }

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, PiecesContainer pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = pieces;
    }

    public @Nullable Structure getStructure() {
        return structure;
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

    /** Places the part of each piece inside {@code box} (one chunk), then lets the structure finish that chunk. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
            BoundingBox box, ChunkPos chunk) {
        if (!isValid()) return;
        for (StructurePiece piece : pieces.pieces())
            if (piece.getBoundingBox().intersects(box))
                piece.postProcess(level, structureManager, generator, random, box, chunk, getBoundingBox().getCenter());
        if (structure != null) structure.afterPlace(level, structureManager, generator, random, box, chunk, pieces);
    }
}
