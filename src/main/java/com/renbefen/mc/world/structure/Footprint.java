/*
 * Rasterises a rotated template's occupied columns onto a grid that covers a building box widened
 * by a margin on every side, then derives three per-column fields from it. The fields are the
 * chamfer distance to the nearest occupied column, the distance from an occupied column to the
 * nearest empty one or the grid edge, and the world y of the template's lowest block, spread
 * outward into empty columns. Queries take world x and z, subtract minX and minZ, and return a
 * neutral value off the grid. Every array is row-major with index gx + gz * width.
 */
package com.renbefen.mc.world.structure;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

final class Footprint {
    /**
     * minX and minZ are the world coordinates of grid cell (0,0); width and depth already include
     * the margin on both sides.
     */
    final int minX, minZ, width, depth;
    private final float[] outside;
    private final int[] bottom;
    private final float[] inside;
    /**
     * Largest inside distance on the grid; 0 when the template occupies no column.
     */
    final float deepest;

    private Footprint(int minX, int minZ, int width, int depth, float[] outside, float[] inside, int[] bottom, float deepest) {
        this.minX = minX;
        this.minZ = minZ;
        this.width = width;
        this.depth = depth;
        this.outside = outside;
        this.inside = inside;
        this.bottom = bottom;
        this.deepest = deepest;
    }

    /**
     * Template-local x,z are turned by the rotation about the local origin, with no mirror, then
     * shifted by origin. Example: a box spanning x 100..109 with margin 7 gives minX 93 and width
     * 10 + 14 = 24.
     */
    static Footprint of(StructureTemplateManager manager, Identifier template, Rotation rotation, BlockPos origin, BoundingBox box, int margin) {
        int minX = box.minX() - margin;
        int minZ = box.minZ() - margin;
        int w = box.getXSpan() + 2 * margin;
        int d = box.getZSpan() + 2 * margin;

        // Mark every column the template occupies and record the world y of its lowest block.
        boolean[] on = new boolean[w * d];
        int[] bottom = new int[w * d];
        Arrays.fill(bottom, Integer.MIN_VALUE);
        int[][] cols = FootprintBeard.columns(manager, template);
        BlockPos.MutableBlockPos local = new BlockPos.MutableBlockPos();
        for (int x = 0; x < cols.length; x++) {
            for (int z = 0; z < cols[0].length; z++) {
                // Negative means this template column holds no non-air block.
                if (cols[x][z] < 0) continue;
                BlockPos p = StructureTemplate.transform(local.set(x, 0, z), Mirror.NONE, rotation, BlockPos.ZERO).offset(origin);
                int gx = p.getX() - minX;
                int gz = p.getZ() - minZ;
                // Columns landing outside the widened box are dropped rather than growing the
                // grid.
                if (gx < 0 || gz < 0 || gx >= w || gz >= d) continue;
                on[gx + gz * w] = true;
                // The template-local lowest y plus the origin's y gives a world y.
                bottom[gx + gz * w] = origin.getY() + cols[x][z];
            }
        }
        // Outside is 0 on occupied cells and grows away from them; inside is 0 on empty cells and
        // grows into the footprint.
        float[] out = distance(on, w, d, true);
        float[] in = distance(on, w, d, false);
        // This gives empty columns a neighbouring bottom, so bottom() answers beside the footprint
        // too, not only under it.
        spread(bottom, w, d);
        float deepest = 0;
        for (float v : in) deepest = Math.max(deepest, v);
        return new Footprint(minX, minZ, w, d, out, in, bottom, deepest);
    }

    float outside(int x, int z) {
        int gx = x - minX, gz = z - minZ;
        // Off the grid every point counts as infinitely far outside, so any distance threshold
        // test on it fails.
        return gx < 0 || gz < 0 || gx >= width || gz >= depth ? Float.MAX_VALUE : outside[gx + gz * width];
    }

    int bottom(int x, int z) {
        int gx = x - minX, gz = z - minZ;
        // Integer.MIN_VALUE means no known bottom: off the grid, or everywhere when the template
        // has no blocks.
        return gx < 0 || gz < 0 || gx >= width || gz >= depth ? Integer.MIN_VALUE : bottom[gx + gz * width];
    }

    /**
     * Fills unset columns with the bottom of a neighbouring set column, sweeping
     * forwards and backwards twice.
     */
    private static void spread(int[] b, int w, int d) {
        // Each sweep prefers the x neighbour over the z neighbour. Example on one row [unset, 5,
        // unset]: the forward sweep copies 5 rightwards, the backward sweep copies it leftwards,
        // giving [5, 5, 5].
        for (int pass = 0; pass < 2; pass++) {
            for (int z = 0; z < d; z++) for (int x = 0; x < w; x++) {
                int i = x + z * w;
                if (b[i] != Integer.MIN_VALUE) continue;
                if (x > 0 && b[i - 1] != Integer.MIN_VALUE) b[i] = b[i - 1];
                else if (z > 0 && b[i - w] != Integer.MIN_VALUE) b[i] = b[i - w];
            }
            for (int z = d - 1; z >= 0; z--) for (int x = w - 1; x >= 0; x--) {
                int i = x + z * w;
                if (b[i] != Integer.MIN_VALUE) continue;
                if (x < w - 1 && b[i + 1] != Integer.MIN_VALUE) b[i] = b[i + 1];
                else if (z < d - 1 && b[i + w] != Integer.MIN_VALUE) b[i] = b[i + w];
            }
        }
    }

    float inside(int x, int z) {
        int gx = x - minX, gz = z - minZ;
        // Off the grid counts as empty, with depth 0.
        return gx < 0 || gz < 0 || gx >= width || gz >= depth ? 0 : inside[gx + gz * width];
    }

    /**
     * Two-pass chamfer distance where orthogonal steps cost 1 and diagonal steps 1.41. Cells where
     * on equals toOn are sources at 0; the rest start at FAR and are relaxed from neighbours
     * already visited in the sweep's direction.
     */
    private static float[] distance(boolean[] on, int w, int d, boolean toOn) {
        final float FAR = 1e9F;
        final float DIAG = 1.41f;
        float[] f = new float[w * d];
        for (int i = 0; i < f.length; i++) f[i] = on[i] == toOn ? 0 : FAR;
        for (int z = 0; z < d; z++) for (int x = 0; x < w; x++) {
            int i = x + z * w;
            if (f[i] == 0) continue;
            float v = f[i];
            // For inside distances the grid border acts as an empty neighbour, so a footprint
            // touching the edge still gets 1 there. An occupied cell beside an empty one gets 1,
            // two cells in gets 2, diagonal-only contact 1.41.
            if (!toOn && (x == 0 || z == 0)) v = Math.min(v, 1f);
            if (x > 0) v = Math.min(v, f[i - 1] + 1f);
            if (z > 0) v = Math.min(v, f[i - w] + 1f);
            if (x > 0 && z > 0) v = Math.min(v, f[i - w - 1] + DIAG);
            if (x < w - 1 && z > 0) v = Math.min(v, f[i - w + 1] + DIAG);
            f[i] = v;
        }
        // The backward sweep relaxes from the right and lower neighbours the forward sweep could
        // not use.
        for (int z = d - 1; z >= 0; z--) for (int x = w - 1; x >= 0; x--) {
            int i = x + z * w;
            if (f[i] == 0) continue;
            float v = f[i];
            if (!toOn && (x == w - 1 || z == d - 1)) v = Math.min(v, 1f);
            if (x < w - 1) v = Math.min(v, f[i + 1] + 1f);
            if (z < d - 1) v = Math.min(v, f[i + w] + 1f);
            if (x < w - 1 && z < d - 1) v = Math.min(v, f[i + w + 1] + DIAG);
            if (x > 0 && z < d - 1) v = Math.min(v, f[i + w - 1] + DIAG);
            f[i] = v;
        }
        return f;
    }
}
