package com.renbefen.mc.world;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renbefen.host.ModHost;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.registry.ModBlocks;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import static org.junit.jupiter.api.Assertions.*;

/** A plane's chunks, generated from its data when a player arrives. */
class PlaneTerrainTest {

    @Test
    void arrivingOnPyruleaStandsOnItsFloorUnderItsCanopyInItsBiome() throws CommandSyntaxException {
        ModHost host = ModHost.get();
        // The world's operator, as the console's player is, walks free.
        ServerPlayer p = host.join();
        host.server.getPlayerList().op(p);
        assertEquals(1, host.type(p, true, "planeswalk pyrulea"));
        ServerLevel pyrulea = p.level();
        assertSame(host.server.getLevel(PlaneGuard.plane("pyrulea")), pyrulea);
        BlockPos feet = p.blockPosition();
        // The floor's grass and the canopy's shell over it come from Pyrulea's surface rule alone.
        assertEquals(Blocks.GRASS_BLOCK, pyrulea.getBlockState(feet.below()).getBlock());
        BlockPos top = pyrulea.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, feet).below();
        assertEquals(ModBlocks.CANOPY_SHELL.get(), pyrulea.getBlockState(top).getBlock());
        assertTrue(pyrulea.getBiome(feet).is(Identifier.fromNamespaceAndPath("renbefen", "pyrulea")));
    }

    @Test
    void aBasilicaColumnsCapitalStandsWholeOnItsShafts() {
        ServerLevel phyrexia = ModHost.get().level(PlaneGuard.NEW_PHYREXIA);
        for (PhyrexiaSpheres.Work w : PhyrexiaSpheres.basilicaWorks(-1400, -100, -1300, 0)) {
            // A calcite column whose four-high shafts overrun its height by three rows: the capital's
            // lowest row, three under the vault, keeps its calcite heart.
            if (w.kind().equals("column") && w.variant() == 0 && Math.floorMod(w.vault() - 3 - w.floor(), 4) == 1) {
                assertEquals("calcite", BuiltInRegistries.BLOCK.getKey(
                        phyrexia.getBlockState(new BlockPos(w.x(), w.vault() - 3, w.z())).getBlock()).getPath());
                return;
            }
        }
        fail("no such column");
    }
}
