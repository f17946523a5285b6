/*
 * Checks that a playmat spawned far from any arena survives 19 ticks and is removed on the 20th,
 * which is one second at 20 ticks per second.
 */
package com.renbefen.mc.entity;

import com.renbefen.host.ModHost;
import com.renbefen.mc.registry.ModEntities;
import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.EntitySpawnReason;

import static org.junit.jupiter.api.Assertions.*;

class PlaymatEntityTest {

    @Test
    void aMatLeftOutsideEveryArenaGoesWithinASecond() {
        ModHost host = ModHost.get();
        PlaymatEntity mat = ModEntities.PLAYMAT.get().create(host.server.overworld(), EntitySpawnReason.COMMAND);
        mat.snapTo(7400.5, 70, 7400.5);
        host.server.overworld().addFreshEntity(mat);
        // The entity is ticked directly, so the count of ticks is exact.
        for (int i = 0; i < 19; i++) mat.tick();
        assertFalse(mat.isRemoved());
        mat.tick();
        assertTrue(mat.isRemoved());
    }
}
