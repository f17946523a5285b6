/*
 * Checks the voxel geometry of HedronShape, whose voxels() maps each Voxel to a Part, and the
 * Experience points curve. upright(3, 7) is expected to be mirror-symmetric about y = 0, run from
 * y = -7 to a TIP at y = 7, use every Part, and be wider at y = 0 than at y = 5.
 */
package com.renbefen.mc.core.world;

import com.renbefen.mc.core.progress.Experience;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class HedronShapeTest {

    @Test
    void anUprightHedronIsASymmetricDoublePointWithAllItsParts() {
        HedronShape h = HedronShape.upright(3, 7);
        var v = h.voxels();
        assertEquals(0.0, h.pitch());
        assertEquals(new HedronShape.Voxel(0, -7, 0), HedronShape.lowest(v));
        assertEquals(7, h.extent());
        for (var voxel : v.keySet()) assertTrue(v.containsKey(new HedronShape.Voxel(voxel.x(), -voxel.y(), voxel.z())));
        assertEquals(HedronShape.Part.TIP, v.get(new HedronShape.Voxel(0, 7, 0)));
        assertEquals(EnumSet.allOf(HedronShape.Part.class), EnumSet.copyOf(v.values()));
        long widest = v.keySet().stream().filter(x -> x.y() == 0).count();
        long narrow = v.keySet().stream().filter(x -> x.y() == 5).count();
        assertTrue(widest > narrow);
    }

    @Test
    void aLeaningHedronReachesLessHighThanItsLength() {
        // A tilt whose tangent is 0.5 keeps both the top and the lowest voxel inside the ±6 that
        // the second argument gives when upright.
        HedronShape lean = new HedronShape(2, 6, Math.atan(0.5), Math.PI / 2, 0.0);
        assertTrue(lean.extent() < 6);
        assertTrue(HedronShape.lowest(lean.voxels()).y() > -6);
        Random rng = new Random(3);
        for (int i = 0; i < 20; i++) {
            // Twenty seeded random shapes must each have voxels and a non-negative extent.
            HedronShape s = HedronShape.random(rng::nextDouble, 1.8, 4.5);
            assertFalse(s.voxels().isEmpty());
            assertTrue(s.extent() >= 0);
        }
    }

    @Test
    void experiencePointsFollowTheLevelCurve() {
        // Expected points: level 0 gives 0, level 1 gives 7, level 30 gives 1395 and level 31
        // gives 1507. At level 16 the 0.5 fraction adds 21 on top of the 352.
        assertEquals(0, Experience.points(0, 0f));
        assertEquals(7, Experience.points(1, 0f));
        assertEquals(352 + 21, Experience.points(16, 0.5f));
        assertEquals(1395, Experience.points(30, 0f));
        assertEquals(1507, Experience.points(31, 0f));
    }
}
