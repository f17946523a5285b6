/*
 * Times a player's walk across eight tar blocks against an equal walk on the plain ground beside
 * them, both counted in server ticks on a live mod host, and requires the tar walk to take more
 * than twice as long.
 */
package com.renbefen.mc.world;

import com.renbefen.host.ModHost;
import com.renbefen.mc.registry.ModBlocks;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import static org.junit.jupiter.api.Assertions.*;

/** Tar, the ground that slows whoever walks on it. */
class TarTest {

    @Test
    void aWalkAcrossTarTakesLongerThanOneAcrossStone() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        host.tp(p, host.server.overworld(), 7800, 0);
        BlockPos floor = p.blockPosition().below();
        // Flag 3 updates neighbours and sends the change to clients.
        for (int x = 1; x <= 8; x++) p.level().setBlock(floor.offset(x, 0, 0), ModBlocks.TAR.get().defaultBlockState(), 3);
        int start = host.server.getTickCount();
        host.walk(p, p.getX() + 8, p.getZ());
        int onTar = host.server.getTickCount() - start;
        start = host.server.getTickCount();
        host.walk(p, p.getX(), p.getZ() + 8);
        int onStone = host.server.getTickCount() - start;
        assertTrue(onTar > 2 * onStone, onTar + " ticks on tar, " + onStone + " on stone");
    }
}
