/*
 * Walks one player between planes with `/renbefen planeswalk` and asks `/renbefen capital` on each
 * plane, using the plane data shipped with the mod. A stone block is placed at each plane's
 * arrival column first, so the walk lands on a known surface. The test checks the return codes,
 * the resulting position and level, and the last system message, which shows as a translation key
 * with its arguments.
 */
package com.renbefen.mc.command;

import com.renbefen.host.ModHost;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import static org.junit.jupiter.api.Assertions.*;

/** What the shipped planes/<plane>.json files tell /renbefen planeswalk and /renbefen capital. */
class PlaneFilesTest {

    @Test
    void aWalkLandsAtThePlanesArrivalAndTheCapitalIsNamedOnlyWhereTheFileHasOne() throws Exception {
        ModHost host = ModHost.get();
        ServerLevel innistrad = host.level(PlaneGuard.INNISTRAD);
        // With stone at y 200, the player arrives on top of it, at the block centre one higher:
        // (0.5, 201, 48.5).
        innistrad.setBlock(new BlockPos(0, 200, 48), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer p = host.join();
        p.getAbilities().instabuild = true;
        assertEquals(1, host.type(p, false, "renbefen planeswalk innistrad"));
        assertSame(innistrad, p.level());
        assertEquals(new Vec3(0.5, 201, 48.5), p.position());
        // Innistrad's file names no capital, so the command returns 0 and reports none.
        assertEquals(0, host.type(p, false, "renbefen capital"));
        assertEquals("renbefen.capital.none", p.systemMessages().getLast().getString());

        // Renbefen's capital is walled round its centre by the renbefen_capital arcs, e.g. at x 148, z 61.
        ServerLevel home = host.level(PlaneGuard.RENBEFEN);
        home.setBlock(new BlockPos(0, 200, 0), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(1, host.type(p, false, "renbefen planeswalk renbefen"));
        assertEquals(1, host.type(p, false, "renbefen capital"));
        // The message carries the plane name and the centre's x and z, here 0 and 0.
        assertEquals("renbefen.capital.at[Renbefen, 0, 0]", p.systemMessages().getLast().getString());
        // Scans y 0 to 199 in the column at (148, 61) for any block whose registry path ends in
        // stone_bricks.
        assertTrue(java.util.stream.IntStream.range(0, 200).anyMatch(y -> net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(home.getBlockState(new BlockPos(148, y, 61)).getBlock()).getPath().endsWith("stone_bricks")));
    }
}
