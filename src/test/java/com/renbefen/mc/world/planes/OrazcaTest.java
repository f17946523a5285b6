/*
 * Checks the terraced mesas of the Orazca plane against their own geometry, using plans collected
 * from a block of cells around the great mesa. The tests cover the great mesa's place and basin
 * ring, how each plan's floors, stairs and rings fit together, the bridges between neighbouring
 * plans, that every column has exactly one owning cell, and where lances stand.
 */
package com.renbefen.mc.world.planes;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class OrazcaTest {

    /** Every terraced mesa in a block of cells west of the hub, the great one among them. */
    private static List<OrazcaTiers.Plan> plans() {
        List<OrazcaTiers.Plan> out = new ArrayList<>();
        // 13 × 13 cells; cells without a terraced mesa give a null plan and are left out.
        for (int i = -20; i <= -8; i++) {
            for (int j = -10; j <= 2; j++) {
                OrazcaTiers.Plan p = OrazcaTiers.plan(i, j);
                if (p != null) out.add(p);
            }
        }
        return out;
    }

    @Test
    void theGreatMesaCarriesTheArrivalPlazaWithinItsBasinRing() {
        int gi = OrazcaMesas.GREAT_I, gj = OrazcaMesas.GREAT_J;
        OrazcaTiers.Plan great = OrazcaTiers.plan(gi, gj);
        // OrazcaStructure lays the arch plaza (±18, ±13) at the centre of this top disc, and
        // ArchPiece.arrival(), where /planeswalk sets players down, is (-800, 258, -214) on it.
        assertArrayEquals(new int[]{-800, -225, 257}, new int[]{great.cx(), great.cz(), great.ys()[0]});
        assertEquals(OrazcaMesas.GREAT_TOP, great.ys()[great.floors()]);
        assertEquals(OrazcaMesas.GREAT_TOP, OrazcaMesas.height(OrazcaMesas.HUB_X, OrazcaMesas.HUB_Z));
        int basins = 0;
        // The 5 × 5 cells around the great one must hold six basin cells, each an acropolis with
        // no plan of its own.
        for (int i = gi - 2; i <= gi + 2; i++) {
            for (int j = gj - 2; j <= gj + 2; j++) {
                if (OrazcaMesas.basin(i, j)) {
                    basins++;
                    assertTrue(OrazcaMesas.acropolis(i, j) && OrazcaTiers.plan(i, j) == null);
                }
            }
        }
        assertEquals(6, basins);
        assertFalse(OrazcaMesas.great(gi + 1, gj) || OrazcaMesas.acropolis(gi + 2, gj));
    }

    @Test
    void terracesSitOnTheirMesaAndEachFlightClimbsOneStoreyWithinATurn() {
        List<OrazcaTiers.Plan> plans = plans();
        assertTrue(plans.size() > 40);
        boolean tiny = false;
        // At least one mesa along j = 3 is too small for terraces and gets no plan.
        for (int i = 0; i < 40; i++) tiny |= OrazcaMesas.usableRadius(i, 3) < OrazcaTiers.MIN_USABLE && OrazcaTiers.plan(i, 3) == null;
        assertTrue(tiny);
        for (OrazcaTiers.Plan p : plans) {
            // The lowest floor lies on the flat top, which fills the usable radius.
            assertEquals(OrazcaMesas.top(p.i(), p.j()), p.ys()[p.floors()]);
            assertEquals(p.ys()[p.floors()], OrazcaMesas.height(p.cx(), p.cz()), 1e-9);
            // Rings plus a five-block skirt must stay inside the 57-block reach the message names.
            assertTrue(p.outer() + 5 <= 57, "rings and skirt fit OrazcaRings.CELL_REACH");
            for (int f = 1; f <= p.floors(); f++) {
                // Half-block steps from floor f reach floor f - 1 exactly.
                assertEquals(p.ys()[f - 1], p.ys()[f] + OrazcaTiers.stairLength(f, p.ys()) / 2);
                // A stair 16 half-blocks long drops 8 blocks; with an extra half block it must
                // still be shorter than the ring's circumference at the stair's middle radius, so
                // a flight never laps itself.
                assertTrue(OrazcaTiers.stairLength(f, p.ys()) + 0.5 < 2 * Math.PI * OrazcaTiers.stairMiddle(f, p.rs()));
                // The ring holds the three-block stair band and reaches past the crown.
                assertTrue(p.rs()[f] - p.rs()[f - 1] >= 6);
            }
        }
    }

    @Test
    void bridgesLandOnTheirOwnRingsAndAreWalkable() {
        int links = 0;
        for (OrazcaTiers.Plan a : plans()) {
            // East, south and the two diagonals toward larger j, so each neighbouring pair is
            // tried from one side only.
            for (int[] n : new int[][]{{1, 0}, {0, 1}, {1, 1}, {-1, 1}}) {
                OrazcaTiers.Plan b = OrazcaTiers.plan(a.i() + n[0], a.j() + n[1]);
                // A link reads as the floor index on a, the floor index on b, then x, z and y of
                // the end on a, then x, z and y of the end on b.
                int[] e = b == null ? null : OrazcaTiers.link(a, b);
                if (e == null) continue;
                links++;
                assertEquals(a.ys()[e[0]], e[4]);
                assertEquals(b.ys()[e[1]], e[7]);
                // Each end lands about one block inside its floor's ring, within a block.
                assertEquals(a.rs()[e[0]] - 1, Math.hypot(e[2] - a.cx(), e[3] - a.cz()), 1.0);
                assertEquals(b.rs()[e[1]] - 1, Math.hypot(e[5] - b.cx(), e[6] - b.cz()), 1.0);
                // The end on a is never owned by b alone, nor the end on b by a alone.
                assertTrue(OrazcaTiers.owner(e[2], e[3], a.i(), a.j(), 0) || !OrazcaTiers.owner(e[2], e[3], b.i(), b.j(), 0));
                assertFalse(OrazcaTiers.owner(e[5], e[6], a.i(), a.j(), 0) && !OrazcaTiers.owner(e[5], e[6], b.i(), b.j(), 0));
                // The deck climbs at most one block per step along its longer axis.
                assertTrue(Math.abs(e[7] - e[4]) <= Math.max(Math.abs(e[5] - e[2]), Math.abs(e[6] - e[3])));
            }
        }
        assertTrue(links > 20);
    }

    @Test
    void eachColumnHasOneOwnerAndTheMarginWidensIt() {
        boolean widened = false;
        int x0 = OrazcaMesas.HUB_X - 300, z0 = OrazcaMesas.HUB_Z - 300;
        for (int x = x0; x < x0 + 600; x += 13) {
            for (int z = z0; z < z0 + 600; z += 17) {
                int owners = 0, near = 0;
                // floorDiv puts negative coordinates in the right cell; a 7 × 7 cell neighbourhood
                // surrounds each sample, basins excluded.
                int j0 = Math.floorDiv(z, OrazcaMesas.CELL), i0 = Math.floorDiv(x, OrazcaMesas.CELL);
                for (int i = i0 - 3; i <= i0 + 3; i++) {
                    for (int j = j0 - 3; j <= j0 + 3; j++) {
                        if (OrazcaMesas.basin(i, j)) continue;
                        if (OrazcaTiers.owner(x, z, i, j, 0)) owners++;
                        if (OrazcaTiers.owner(x, z, i, j, 5)) near++;
                    }
                }
                assertEquals(1, owners, x + "," + z);
                // A margin of 5 must let more than one cell claim at least one sample.
                widened |= near > 1;
            }
        }
        assertTrue(widened);
    }

    @Test
    void lancesStandOnTheTopClearOfWallPlazaAndEachOther() {
        for (OrazcaTiers.Plan p : plans()) {
            List<OrazcaLances.Lance> lances = OrazcaLances.onRings(p);
            boolean great = OrazcaMesas.great(p.i(), p.j());
            for (OrazcaLances.Lance l : lances) {
                // Lances stand one block above the top floor, narrow to nothing at their last
                // level and never widen upward.
                assertEquals(p.ys()[0] + 1, l.y());
                assertEquals(0, l.width(l.height() - 1));
                for (int k = 1; k < l.height(); k++) assertTrue(l.width(k) <= l.width(k - 1));
                for (int dx = -l.base(); dx <= l.base(); dx++) {
                    for (int dz = -l.base(); dz <= l.base(); dz++) {
                        int x = l.x() + dx, z = l.z() + dz;
                        // Every base column stays a block and a half inside the top ring and is
                        // reported as under a lance.
                        assertTrue(Math.hypot(x - p.cx(), z - p.cz()) <= p.rs()[0] - 1.5);
                        // OrazcaRings' garden keeps this rectangle free for the great arch.
                        assertFalse(great && Math.abs(x - p.cx()) <= 19 && Math.abs(z - p.cz()) <= 14);
                        assertTrue(OrazcaLances.under(lances, x, z, 0));
                    }
                }
            }
            assertFalse(OrazcaLances.under(lances, p.cx(), p.cz(), 0));
        }
        for (int i = 0; i < 60; i++) {
            // Mesas along j = 1 with room for lances (usable radius 8 or more) but no terraces get
            // lances set straight on the flat top.
            if (OrazcaMesas.usableRadius(i, 1) < 8 || OrazcaTiers.plan(i, 1) != null) continue;
            for (OrazcaLances.Lance l : OrazcaLances.onMesa(i, 1)) {
                assertEquals(OrazcaMesas.top(i, 1), l.y());
                assertEquals(l.y(), OrazcaMesas.height(l.x(), l.z()), 1e-9);
            }
        }
    }
}
