/*
 * Checks that winning against a mage moves a player's tribe standing only when the player stands
 * on Lorwyn. The same win counts for nothing elsewhere, and on Lorwyn it lowers the Elf standing
 * by one, sends a chat message and shows up in the standings description.
 */
package com.renbefen.mc.progress;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModEntities;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import java.util.Random;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

import static org.junit.jupiter.api.Assertions.*;

class TribeStandingsTest {

    @Test
    void beatingAnElfMageOnLorwynCoolsTheElvesOnly() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        WanderingMage mage = ModEntities.WANDERING_MAGE.get().create(p.level(), EntitySpawnReason.EVENT);
        assertTrue(mage.assign(Bracket.OPTIMIZED, "modern", new Random(1)));  // Stompy: eight Elves

        TribeStandings.onWin(p, mage);                           // off Lorwyn: no tribe to move
        assertEquals(0, TribeStandings.of(p).with("Elf"));

        // Only the player's dimension changes between the two wins, so the different results come
        // from the plane alone.
        p.teleportTo(host.level(PlaneGuard.LORWYN), 0, 64, 0, Set.of(), 0, 0, false);
        TribeStandings.onWin(p, mage);
        assertEquals(-1, TribeStandings.of(p).with("Elf"));
        assertTrue(p.systemMessages().stream().anyMatch(c -> c.getString().startsWith("renbefen.standing.down[")));
        assertTrue(TribeStandings.describe(p).stream().anyMatch(c -> c.getString().contains(", -1, ")));
    }
}
