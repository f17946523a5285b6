/*
 * Runs the planeswalk commands through the host and checks where the player lands and what they
 * are told. It then drives one player tick to check the Phyrexian compass handed out on arrival.
 * Messages show up as translation keys with their arguments in brackets.
 */
package com.renbefen.mc.world;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renbefen.host.ModHost;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.core.world.PhyrexiaSpheres.Sphere;
import com.renbefen.mc.world.planes.PhyrexiaCompass;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import static org.junit.jupiter.api.Assertions.*;

/** Walking to a plane by its PlaneGuard key. */
class PlaneswalkTest {

    @Test
    void aPlayerWalksHomeOntoSafeGroundAndClosedPlanesRefuse() throws CommandSyntaxException {
        ModHost host = ModHost.get();
        ServerLevel home = host.level(PlaneGuard.RENBEFEN);
        assertSame(home, host.server.getLevel(PlaneGuard.plane("renbefen")));
        // A single stone block at y 200 above the origin becomes the landing spot. The player must
        // stand at 0.5, 201, 0.5, the centre of that block's top.
        home.setBlock(new BlockPos(0, 200, 0), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer p = host.join();
        assertEquals(1, host.type(p, false, "planeswalk Renbefen"));
        assertSame(home, p.level());
        assertEquals(new Vec3(0.5, 201, 0.5), p.position());
        // Walking again to the same plane by the longer command form returns 0. So does Zendikar,
        // which is closed to this player, and the player stays home.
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

    @Test
    void theHeldPhyrexianCompassShowsItsLoreAndPointsAtTheWayDownOutOfTheSphereItsHolderStandsIn() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        // The y is 60 above the Mirrex sphere's bottom, which puts the player inside that sphere.
        // The hotbar search below covers slots 0 to 8 only.
        host.tp(p, host.level(PlaneGuard.NEW_PHYREXIA), 9500, Sphere.MIRREX.bottom() + 60, 9500);    // handed a compass on arrival
        int slot = IntStream.range(0, 9).filter(i -> PhyrexiaCompass.is(p.getInventory().getItem(i))).findFirst().orElseThrow();
        p.tickCount = 27;                                       // the second's tick on which the compasses are aimed
        // Posting the tick event by hand runs the compass aiming once without ticking the whole
        // server.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        ItemStack compass = PhyrexiaCompass.make();
        // wayDown gives x, y and z for this sphere and the player's column. The held compass must
        // name those three numbers and the dimension.
        int[] way = PhyrexiaSpheres.wayDown(Sphere.MIRREX, p.getBlockX(), p.getBlockZ());
        assertEquals(List.of("holding 1 " + compass.getHoverName().getString(), "  " + Component.translatable("item.renbefen.phyrexian_compass.lore").getString(),
                "points at " + way[0] + " " + way[1] + " " + way[2] + " in renbefen:new_phyrexia"), host.hold(p, slot));
    }
}
