package com.renbefen.mc.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TileRangeTest {

    @Test
    void aBoxFindsTheTilesOfTheTurnedTemplateItCovers() {
        BlockPos pos = new BlockPos(100, 64, 200), pivot = new BlockPos(8, 0, 8);
        // Per rotation, where template columns (40, 5), (31, 33) and (64, 95) land when turned
        // clockwise about the pivot and placed at pos.
        Object[][] landings = {
                {Rotation.NONE, 140, 205, 131, 233, 164, 295},
                {Rotation.CLOCKWISE_90, 111, 240, 83, 231, 21, 264},
                {Rotation.CLOCKWISE_180, 76, 211, 85, 183, 52, 121},
                {Rotation.COUNTERCLOCKWISE_90, 105, 176, 133, 185, 195, 152}};
        for (Object[] l : landings) {
            Rotation r = (Rotation) l[0];
            int x = (int) l[1], z = (int) l[2];
            // Column (40, 5) lies in tile (1, 0).
            assertArrayEquals(new int[]{1, 1, 0, 0}, TileRange.of(new BoundingBox(x, 0, z, x, 255, z), pos, pivot, r), r.name());
            // A box spanning the other two landings covers template x 31..64 and z 33..95.
            int ax = (int) l[3], az = (int) l[4], bx = (int) l[5], bz = (int) l[6];
            BoundingBox wide = new BoundingBox(Math.min(ax, bx), 0, Math.min(az, bz), Math.max(ax, bx), 255, Math.max(az, bz));
            assertArrayEquals(new int[]{0, 2, 1, 2}, TileRange.of(wide, pos, pivot, r), r.name());
        }
        // A box before the template gives negative tiles, which the caller clamps away.
        assertEquals(-1, TileRange.of(new BoundingBox(90, 0, 190, 95, 9, 195), pos, pivot, Rotation.NONE)[0]);
    }
}
