/*
 * Tests New Phyrexia's spheres and Pyrulea's gravity by moving real players with the ModHost
 * helpers and reading their position afterwards. A player's sphere is derived from their block Y
 * alone, so the tests check which vertical band a player ends in after falling or walking. The
 * Pyrulea test compares the tick counts that host.breakBlock returns when the same soil is mined
 * at the ceiling, in mid-air, and on the floor.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.core.world.PhyrexiaSpheres.Sphere;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.progress.BossProgress;
import com.renbefen.mc.registry.ModBlocks;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import static org.junit.jupiter.api.Assertions.*;

/** New Phyrexia's gates and spheres and Pyrulea's reversed gravity, as players stand, fall, walk and mine there. */
class PlaneGroundTest {

    private static Sphere sphere(ServerPlayer p) {
        // Uses only the player's block Y; x and z play no part.
        return PhyrexiaSpheres.sphereAt(p.getBlockY());
    }

    @Test
    void aPlayerWhoWalksOffTheRimOfTheFairBasilicasDropIsSentBackUntilEleshNornIsBeaten() {
        ModHost host = ModHost.get();
        ServerLevel phyrexia = host.level(PlaneGuard.NEW_PHYREXIA);
        ServerPlayer p = host.join();
        // The route index is twice the Hunter Maze's ordinal, as PhyrexiaSpheres.ROUTES is
        // indexed.
        int route = 2 * Sphere.HUNTER_MAZE.ordinal();
        int[] drop = PhyrexiaSpheres.centre(route, 8800, 8800);
        // The first value of the route's span at the drop's x, z is used as the mouth height.
        int mouth = PhyrexiaSpheres.routeSpan(PhyrexiaSpheres.ROUTES.get(route), drop[0], drop[1])[0];
        // The same player tries twice, first before and then after the win over Elesh Norn is
        // recorded. The assertions after the loop see both passes.
        for (boolean beaten : new boolean[] {false, true}) {
            if (beaten) BossProgress.recordWin(p, RenbefenData.boss("elesh_norn").orElseThrow());
            // On the collar round the drop's mouth, then a walk over its edge.
            host.tp(p, phyrexia, drop[0] + 5, mouth + 3, drop[1]);
            host.tick(20);
            assertEquals(Sphere.FAIR_BASILICA, sphere(p));
            host.walk(p, drop[0] + 0.5, drop[1] + 0.5);
            host.tick(60);
            // Before the win the player is returned to the Fair Basilica; after it, they fall
            // through to the Hunter Maze.
            assertEquals(beaten ? Sphere.HUNTER_MAZE : Sphere.FAIR_BASILICA, sphere(p));
        }
        // Only the first pass, before the win, sends the gate-closed notice.
        assertEquals(1, p.systemMessages().stream().map(Component::getString).filter(m -> m.startsWith("renbefen.boss.gate_closed")).count());
    }

    @Test
    void aWalkInTheMirrexStaysOnItsGround() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        // Drops the player 40 blocks above the Mirrex's floor and gives them 40 ticks to land.
        host.tp(p, host.level(PlaneGuard.NEW_PHYREXIA), -8800, Sphere.MIRREX.bottom() + 40, 8800);
        host.tick(40);
        assertTrue(p.onGround());
        // Walks 10 blocks east and 10 blocks south; the player must stay in the same sphere and on
        // the ground.
        host.walk(p, -8790, 8810);
        assertEquals(Sphere.MIRREX, sphere(p));
        assertTrue(p.onGround());
    }

    @Test
    void inPyruleasUpperHalfAPlayerFallsToTheCeilingAndMinesThereAsOnTheFloor() {
        ModHost host = ModHost.get();
        ServerLevel pyrulea = host.level(PlaneGuard.PYRULEA);
        ServerPlayer p = host.join();
        // A ceiling of canopy soil over a player put into the air beneath it.
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(8797, 125, 8797), new BlockPos(8803, 125, 8803)))
            pyrulea.setBlock(at, ModBlocks.CANOPY_SOIL.get().defaultBlockState(), 3);
        host.tp(p, pyrulea, 8800, 122, 8800);
        host.tick(20);
        // Standing on the ceiling, the top of the player's box touches the soil's underside at y
        // 125, so their Y is 125 minus their height.
        assertEquals(125 - p.getBbHeight(), p.getY(), 1e-5);
        assertTrue(p.isAlive() && PyruleaGravity.onCeiling(p));
        int atCeiling = host.breakBlock(p, new BlockPos(8801, 125, 8800));
        // In mid-air it takes five times as long.
        host.tp(p, pyrulea, 8800, 122, 8800);
        assertEquals(5 * atCeiling, host.breakBlock(p, new BlockPos(8799, 125, 8800)));
        // On the floor, the same block takes as long as at the ceiling.
        host.tp(p, pyrulea, 8800, 60, 8800);
        // Sixty ticks let the player fall from y 60 to the floor.
        host.tick(60);
        assertTrue(p.onGround());
        pyrulea.setBlock(p.blockPosition().offset(1, 0, 0), ModBlocks.CANOPY_SOIL.get().defaultBlockState(), 3);
        assertEquals(atCeiling, host.breakBlock(p, p.blockPosition().offset(1, 0, 0)));
        // A zero count would make both equality checks pass trivially, so it must be positive.
        assertTrue(atCeiling > 0);
    }
}
