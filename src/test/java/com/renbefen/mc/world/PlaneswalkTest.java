package com.renbefen.mc.world;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renbefen.host.ModHost;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import static org.junit.jupiter.api.Assertions.*;

/** Walking to a plane by its PlaneGuard key. */
class PlaneswalkTest {

    @Test
    void aPlayerWalksHomeOntoSafeGroundAndClosedPlanesRefuse() throws CommandSyntaxException {
        ModHost host = ModHost.get();
        ServerLevel home = host.level(PlaneGuard.RENBEFEN);
        assertSame(home, host.server.getLevel(PlaneGuard.plane("renbefen")));
        home.setBlock(new BlockPos(0, 200, 0), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer p = host.join();
        assertEquals(1, host.type(p, false, "planeswalk Renbefen"));
        assertSame(home, p.level());
        assertEquals(new Vec3(0.5, 201, 0.5), p.position());
        assertEquals(0, host.type(p, false, "renbefen planeswalk renbefen"));
        assertEquals(0, host.type(p, false, "planeswalk zendikar"));
        assertSame(home, p.level());
        assertTrue(p.systemMessages().stream().map(Component::getString).anyMatch(m -> m.startsWith("renbefen.planeswalk.closed")));
        // A plane the server doesn't have is unknown, not closed.
        assertEquals(0, host.type(p, false, "planeswalk narnia"));
        assertEquals("renbefen.planeswalk.unknown[narnia]", p.systemMessages().getLast().getString());
    }

    @Test
    void arrivingOnNewPhyrexiaHandsThePlayerAPhyrexianCompass() throws CommandSyntaxException {
        ModHost host = ModHost.get();
        // The world's operator walks where they will.
        ServerPlayer p = host.join();
        host.server.getPlayerList().op(p);
        assertEquals(1, host.type(p, true, "planeswalk new_phyrexia"));
        assertTrue(p.getInventory().getNonEquipmentItems().stream().anyMatch(com.renbefen.mc.world.planes.PhyrexiaCompass::is));
    }
}
