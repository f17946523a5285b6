/* Plain stand-in for Minecraft's PiecesContainer: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
    /** The box around every piece; a single block at the origin when there are none. */
    public BoundingBox calculateBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            box = box == null ? piece.getBoundingBox() : BoundingBox.encapsulating(box, piece.getBoundingBox());
        }
        return box == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : box;
    }
}
