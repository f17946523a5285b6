/*
 * Checks the stacked spheres of one world: the Compleation meter, mage brackets and loot per
 * sphere, the shaft out of the Seedcore, and the height-to-sphere map with its density field. It
 * also checks the routes between spheres and where meeting and landmark sites fall in grid cells.
 * rolling() fixes the random roll so bracket picks can be asserted exactly.
 */
package com.renbefen.mc.core.world;

import com.renbefen.mc.core.progress.Compleation;
import com.renbefen.mc.core.world.PhyrexiaSpheres.Sphere;

import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class PhyrexiaTest {

    /**
     * nextInt ignores its bound and returns the given roll; every other method is the normal
     * Random's.
     */
    private static Random rolling(int roll) {
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return roll;
            }
        };
    }

    @Test
    void theMeterFillsFasterDeeperAndBarsUntilDrainedBelowHalf() {
        // 20 * 60 units in the Seedcore fill the meter, but in MONUMENTAL_FACADE they give only
        // 20/120. After compleat() and 15 * 60 away, the player is barred at NOTICED; one more
        // unit away lifts the bar.
        assertTrue(Compleation.NONE.inPlane(Sphere.SEEDCORE, 20 * 60).full());
        assertEquals(20 / 120.0, Compleation.NONE.inPlane(Sphere.MONUMENTAL_FACADE, 20 * 60).level(), 1e-9);
        Compleation c = Compleation.NONE.compleat().away(15 * 60);
        assertTrue(c.barred());
        assertEquals(Compleation.Step.NOTICED, c.step());
        assertFalse(c.away(1).barred());
    }

    @Test
    void deeperSpheresSeatStrongerMagesAndPayMoreLoot() {
        // Roll 0 seats bracket 4 in the Seedcore and 3 in the Facade. Roll 1 gives 2 in
        // FAIR_BASILICA and 3 in SURGICAL_BAY.
        assertEquals(4, PhyrexiaDepth.mageBracket(Sphere.SEEDCORE, rolling(0)));
        assertEquals(3, PhyrexiaDepth.mageBracket(Sphere.MONUMENTAL_FACADE, rolling(0)));
        assertEquals(2, PhyrexiaDepth.mageBracket(Sphere.FAIR_BASILICA, rolling(1)));
        assertEquals(3, PhyrexiaDepth.mageBracket(Sphere.SURGICAL_BAY, rolling(1)));
        assertEquals(3.0, PhyrexiaDepth.lootMultiplier(Sphere.SEEDCORE));
        assertEquals(1.0, PhyrexiaDepth.lootMultiplier(Sphere.MONUMENTAL_FACADE));
    }

    @Test
    void theShaftRisesFromTheSeedcoresCeilingAboveTheHeart() {
        // The shaft's bottom lies in the Seedcore, above the heart seat's second coordinate.
        // contains includes the bottom and (10, 700, -10) but excludes the height below and x
        // equal to REACH.
        int foot = SeedcoreShaft.bottom();
        assertEquals(Sphere.SEEDCORE, PhyrexiaSpheres.sphereAt(foot));
        assertTrue(foot > PhyrexiaSpheres.heartSeat()[1]);
        assertTrue(SeedcoreShaft.contains(0, foot, 0) && SeedcoreShaft.contains(10, 700, -10));
        assertFalse(SeedcoreShaft.contains(0, foot - 1, 0));
        assertFalse(SeedcoreShaft.contains(SeedcoreShaft.REACH, foot + 10, 0));
    }

    @Test
    void everyHeightHasOneSphereAndEachSpansNinetySixBlocksAboveItsBottom() {
        // Each of the nine spheres owns its bottom through bottom + 95, which is 96 heights. -64
        // lies below the Seedcore's bottom of 16 yet maps to it, and 4000 maps to the Facade. Ids
        // round-trip, an unknown id gives null, and only the Facade is open.
        assertEquals(9, Sphere.values().length);
        assertEquals(Sphere.SEEDCORE, PhyrexiaSpheres.sphereAt(-64));
        assertEquals(Sphere.MONUMENTAL_FACADE, PhyrexiaSpheres.sphereAt(4000));
        for (Sphere s : Sphere.values()) {
            assertEquals(s, PhyrexiaSpheres.sphereAt(s.bottom()));
            assertEquals(s, PhyrexiaSpheres.sphereAt(s.bottom() + 95));
            assertEquals(s, PhyrexiaSpheres.sphere(s.id));
            assertEquals(s == Sphere.MONUMENTAL_FACADE, s.open());
        }
        assertEquals(16, Sphere.SEEDCORE.bottom());
        assertNull(PhyrexiaSpheres.sphere("nowhere"));
        // solid under the ground, air above it, and the shell between two spheres is solid
        Sphere maze = Sphere.HUNTER_MAZE;
        // Ground is the maze's bottom plus the surface height at x 700, z -300, rounded up.
        int ground = maze.bottom() + (int) Math.ceil(PhyrexiaSpheres.surface(maze, 700, -300));
        assertTrue(PhyrexiaSpheres.density(700, ground - 2, -300) > 0);
        assertTrue(PhyrexiaSpheres.density(700, ground + 2, -300) < 0);
        assertTrue(PhyrexiaSpheres.density(700, maze.bottom(), -300) > 0);
    }

    @Test
    void eachRouteDropsFromTheSphereAboveIntoItsLowerAndCutsThrough() {
        // centre gives each route an x, z pair, and routeSpan gives a top and a bottom height
        // there. The top lies in the sphere one ordinal above the route's lower sphere, four above
        // the bottom lies in the lower sphere, and every seventh height in between is air. The
        // centre is within 1 of a route.
        for (int k = 0; k < PhyrexiaSpheres.ROUTES.size(); k++) {
            PhyrexiaSpheres.Route r = PhyrexiaSpheres.ROUTES.get(k);
            int[] c = PhyrexiaSpheres.centre(k, 1000, -2000);
            int[] span = PhyrexiaSpheres.routeSpan(r, c[0], c[1]);
            assertEquals(r.lower().ordinal() + 1, PhyrexiaSpheres.sphereAt(span[0]).ordinal());
            assertEquals(r.lower(), PhyrexiaSpheres.sphereAt(span[1] - 4));
            for (int y = span[1] - 4; y <= span[0]; y += 7) assertTrue(PhyrexiaSpheres.density(c[0], y, c[1]) < 0);
            assertFalse(PhyrexiaSpheres.clearOfRoutes(r.lower(), c[0], c[1], 1));
        }
        Sphere furnace = Sphere.AUTONOMOUS_FURNACE;
        // wayDown returns x, y and z. The y falls inside the furnace, and the spot lies within 12
        // of a route.
        int[] way = PhyrexiaSpheres.wayDown(furnace, 5000, 5000);
        assertEquals(furnace, PhyrexiaSpheres.sphereAt(way[1]));
        assertFalse(PhyrexiaSpheres.clearOfRoutes(furnace, way[0], way[2], 12));
    }

    @Test
    void meetingAndLandmarkSitesStayInsideTheirCells() {
        // For columns -2 to 2 in row 3, every meeting site falls in the 2304-block cell it was
        // asked for. Exactly two sites per meeting lie along x, the count stays between 1 and 3,
        // and meetingSite is the first of meetingSites.
        for (int cx = -2; cx <= 2; cx++) {
            for (PhyrexiaSpheres.Meeting m : PhyrexiaSpheres.Meeting.values()) {
                int[][] sites = PhyrexiaSpheres.meetingSites(m, cx, 3, 48);
                int alongX = 0;
                for (int[] s : sites) {
                    assertEquals(cx, Math.floorDiv(s[0], 2304));
                    assertEquals(3, Math.floorDiv(s[1], 2304));
                    if (PhyrexiaSpheres.siteAlongX(m, cx, 3, s)) alongX++;
                }
                assertEquals(2, alongX);
                int n = PhyrexiaSpheres.meetingCount(m, cx, 3, 1, 3);
                assertTrue(n >= 1 && n <= 3);
                assertArrayEquals(sites[0], PhyrexiaSpheres.meetingSite(m, cx, 3, 48));
            }
            PhyrexiaSpheres.Landmark l = PhyrexiaSpheres.Landmark.of("dross_pits");
            int[] at = PhyrexiaSpheres.site(l, cx, -1);
            // A cell may have no dross_pits site. When it has one, the site sits in its own
            // landmark cell and is clear of routes within the landmark's reach.
            if (at == null) continue;
            assertEquals(cx, Math.floorDiv(at[0], l.cell));
            assertEquals(-1, Math.floorDiv(at[1], l.cell));
            assertTrue(PhyrexiaSpheres.clearOfRoutes(l.sphere, at[0], at[1], l.reach));
        }
        assertThrows(IllegalArgumentException.class, () -> PhyrexiaSpheres.Landmark.of("nowhere"));
    }
}
