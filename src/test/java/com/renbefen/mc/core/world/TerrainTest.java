/*
 * Samples the height, density and gravity functions of several planes over a grid to keep them in
 * their bands. It also checks the timing of the Aurora and Sandstorm cycles and a few search and
 * map helpers, each with fixed inputs and expected numbers.
 */
package com.renbefen.mc.core.world;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TerrainTest {

    @Test
    void heightFieldsStayInTheirBands() {
        // The grid spans -2000 to 2000 in steps of 97 and 89. Crags and the chain may dip up to 5
        // below their floors, and the repeated Dunes call must give the same value.
        for (int x = -2000; x <= 2000; x += 97) {
            for (int z = -2000; z <= 2000; z += 89) {
                double dune = Dunes.height(x, z);
                assertTrue(dune >= Dunes.FLOOR && dune <= Dunes.FLOOR + Dunes.MAX_CREST, "dune " + dune);
                double crag = KetriaCrags.height(x, z);
                assertTrue(crag >= KetriaCrags.FLOOR_Y - 5 && crag <= KetriaCrags.MAX_Y, "crag " + crag);
                double chain = OxiddaChain.height(x, z);
                assertTrue(chain >= OxiddaChain.FLOOR_Y - 5 && chain <= OxiddaChain.MAX_Y, "chain " + chain);
                assertTrue(PyruleaShape.floor(x, z) < PyruleaShape.MID && PyruleaShape.ceiling(x, z) > PyruleaShape.MID);
                assertEquals(Dunes.height(x, z), dune);
            }
        }
    }

    @Test
    void pyruleaIsSolidBelowItsFloorAndAboveItsCeilingWithGravityFlippingAtTheMiddle() {
        // With the last argument true, six below the floor and six above the ceiling are solid and
        // MID is air; with false, six above the ceiling is air. Gravity is 1 at y 40, WEAKEST at
        // MID, and flips sign one block higher. Height 150 is reversed and 96 is not, and y 97
        // belongs to the CEILING.
        int floor = (int) PyruleaShape.floor(10, 10), ceiling = (int) PyruleaShape.ceiling(10, 10);
        assertTrue(PyruleaShape.density(10, floor - 6, 10, true) > 0);
        assertTrue(PyruleaShape.density(10, PyruleaShape.MID, 10, true) < 0);
        assertTrue(PyruleaShape.density(10, ceiling + 6, 10, true) > 0);
        assertTrue(PyruleaShape.density(10, ceiling + 6, 10, false) < 0);
        assertEquals(1, PyruleaShape.gravity(40));
        assertEquals(PyruleaShape.WEAKEST, PyruleaShape.gravity(PyruleaShape.MID));
        assertEquals(-PyruleaShape.WEAKEST, PyruleaShape.gravity(PyruleaShape.MID + 1));
        assertTrue(PyruleaShape.reversed(150) && !PyruleaShape.reversed(96));
        assertEquals(PyruleaShape.Part.CEILING, PyruleaShape.part(0, 97, 0));
    }

    @Test
    void theEternitiesHomeIslandIsAlwaysThere() {
        // The home island is solid at the origin at HOME_Y, a point far out is not, and a null
        // field name gives ETERNITIES.
        assertTrue(EternitiesShards.density(0, EternitiesShards.HOME_Y, 0) > 0);
        assertEquals(EternitiesShards.SERRA, EternitiesShards.field("serra"));
        assertEquals(EternitiesShards.ETERNITIES, EternitiesShards.field(null));
        assertTrue(EternitiesShards.density(5000, 0, 5000) <= 0);
    }

    @Test
    void cyclesOfAuroraAndSandstorm() {
        // Shadowmoor is off at 0 and on at DAY * DAYS. untilTurn gives 64000 for 80000 and 72000
        // for 72000. Sandstorm blows at 57000, where untilNext is 0, but not at 62000, and
        // untilNext(63000) is 65000. lost is true at 7 and false at LIGHT.
        assertFalse(Aurora.shadowmoor(0));
        assertTrue(Aurora.shadowmoor(Aurora.DAY * Aurora.DAYS));
        assertEquals(64000, Aurora.untilTurn(80000));
        assertEquals(72000, Aurora.untilTurn(72000));
        assertTrue(Sandstorm.blowing(57000));
        assertFalse(Sandstorm.blowing(62000));
        assertEquals(0, Sandstorm.untilNext(57000));
        assertEquals(65000, Sandstorm.untilNext(63000));
        assertTrue(Sandstorm.lost(false, 7, false));
        assertFalse(Sandstorm.lost(false, Sandstorm.LIGHT, false));
    }

    @Test
    void groundSearchAndSiteAndMapHelpers() {
        // The result is the height just above the highest solid one: 64 when solid through 63, 101
        // when even 100 is solid, and 0 when nothing is.
        assertEquals(64, GroundSearch.ground(y -> y <= 63, 100, 0, 8));
        assertEquals(101, GroundSearch.ground(y -> true, 100, 0, 8));
        assertEquals(0, GroundSearch.ground(y -> false, 100, 0, 8));
        // Ground between the floor and the last coarse probe is still found.
        assertEquals(4, GroundSearch.ground(y -> y <= 3, 100, 0, 8));
        // The site at (-1, 40) is the nearest to the origin. Its chunk is floorDiv(-1, 16) = -1
        // and floorDiv(40, 16) = 2, and no sites give null.
        assertArrayEquals(new int[]{-1, 2}, NearestSite.chunkOf(List.of(List.of(-1, 40), List.of(500, 500)), 0, 0));
        assertNull(NearestSite.chunkOf(List.of(), 0, 0));
        // With 5, index 6 reflects to 2 and -1 to 1.
        assertEquals(2, PlaneMap.reflect(6, 5));
        assertEquals(1, PlaneMap.reflect(-1, 5));
        // Every column rises at least 3 above the input. Neighbours, including the last and first,
        // differ by at most 1, so the 70 spike spreads into a slope.
        int[] top = WallProfile.of(new int[]{60, 60, 60, 70, 60, 60, 60, 60}, 5);
        for (int i = 0; i < top.length; i++) {
            assertTrue(top[i] >= new int[]{60, 60, 60, 70, 60, 60, 60, 60}[i] + 3);
            assertTrue(Math.abs(top[i] - top[(i + 1) % top.length]) <= 1);
        }
    }
}
