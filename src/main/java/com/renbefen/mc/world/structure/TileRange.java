/*
 * Maps a piece's bounding box back into the unrotated coordinates of the template being placed, so
 * TiledPoolElement knows which of its tiles the box reaches. A template block at local p lands at
 * pos + pivot + turn(p - pivot), turned clockwise seen from above, so undoing the turn at two
 * opposite corners of the box gives the local rectangle it covers.
 */
package com.renbefen.mc.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Tile index bounds of a template placement that a box reaches. */
final class TileRange {

    private TileRange() {
    }

    /**
     * {txMin, txMax, tzMin, tzMax}: the tiles of {@link TiledPoolElement#TILE} blocks whose local
     * columns fall in {@code box}. Tiles outside the template come back too; the caller clamps.
     */
    static int[] of(BoundingBox box, BlockPos pos, BlockPos pivot, Rotation rotation) {
        int[] a = local(box.minX() - pos.getX(), box.minZ() - pos.getZ(), pivot, rotation);
        int[] b = local(box.maxX() - pos.getX(), box.maxZ() - pos.getZ(), pivot, rotation);
        int tile = TiledPoolElement.TILE;
        return new int[]{Math.floorDiv(Math.min(a[0], b[0]), tile), Math.floorDiv(Math.max(a[0], b[0]), tile),
                Math.floorDiv(Math.min(a[1], b[1]), tile), Math.floorDiv(Math.max(a[1], b[1]), tile)};
    }

    /** Local x and z of offset (x, z) from pos: the turn undone about the pivot. */
    private static int[] local(int x, int z, BlockPos pivot, Rotation rotation) {
        int dx = x - pivot.getX();
        int dz = z - pivot.getZ();
        // A clockwise quarter turn takes (dx, dz) to (-dz, dx); each is undone by (dx, dz) -> (dz, -dx).
        int[] d = switch (rotation) {
            case NONE -> new int[]{dx, dz};
            case CLOCKWISE_90 -> new int[]{dz, -dx};
            case CLOCKWISE_180 -> new int[]{-dx, -dz};
            case COUNTERCLOCKWISE_90 -> new int[]{-dz, dx};
        };
        return new int[]{pivot.getX() + d[0], pivot.getZ() + d[1]};
    }
}
