package com.renbefen.mc.command;

import com.renbefen.host.ModHost;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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
        innistrad.setBlock(new BlockPos(0, 200, 48), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer p = host.join();
        p.getAbilities().instabuild = true;
        assertEquals(1, host.type(p, false, "renbefen planeswalk innistrad"));
        assertSame(innistrad, p.level());
        assertEquals(new Vec3(0.5, 201, 48.5), p.position());
        assertEquals(1, host.type(p, false, "renbefen capital"));
        List<String> said = p.systemMessages().stream().map(Component::getString).toList();
        assertEquals("renbefen.capital.at[Thraben, 0, 0]", said.getLast());

        host.level(PlaneGuard.RABIAH).setBlock(new BlockPos(0, 70, 0), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(1, host.type(p, false, "renbefen planeswalk rabiah"));
        assertEquals(0, host.type(p, false, "renbefen capital"));
        assertEquals("renbefen.capital.none", p.systemMessages().getLast().getString());
    }
}
