/*
 * Checks land-card finds. Standing in a biome on a sampling tick gives that biome's land.
 * LandDrops.find hands over the card, notes it in the atlas, and refuses a second find until
 * LandFinds.WAIT ticks pass. The daily test runs on a dimension of its own, so only its own ticks
 * move that level's clock.
 */
package com.renbefen.mc.loot;

import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.atlas.LandFinds;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.progress.Atlases;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import static org.junit.jupiter.api.Assertions.*;

class LandDropsTest {

    /** A fresh player alone on a level of its own, whose clock the test runs. */
    static ServerPlayer alone(String name) {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        // The dimension id is the renbefen namespace plus the given name.
        p.teleportTo(host.level(ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("renbefen", name))),
                0, 64, 0, Set.of(), 0, 0, false);
        return p;
    }

    static void wait(ServerLevel level, long ticks) {
        // Ticks the level itself with the time check always true, so each pass is one full tick.
        for (long i = 0; i < ticks; i++) level.tick(() -> true);
    }

    @Test
    void standingInASwampOnTheOverworldFindsTheBayou() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        // The spot the test expects to be swamp.
        p.teleportTo(host.server.overworld(), -10.5, 63, 0.5, Set.of(), 0, 0, false);
        try {
            RenbefenConfig.CARD_DROP_RATE.set(20.0);          // every roll finds
            p.tickCount = WorldCards.WEATHER_EVERY - 1;       // the next tick samples
            host.tick(1);
        } finally {
            RenbefenConfig.CARD_DROP_RATE.set(1.0);
        }
        assertEquals(Set.of("Bayou"), Atlases.of(p).lands());
    }

    @Test
    void aLandIsFoundOnceADayGivenAsItsCardAndNotedInTheAtlas() {
        ServerPlayer p = alone("test_loot_lands");
        LandDrops.Land bayou = LandDrops.LANDS.stream().filter(l -> l.name().equals("Bayou")).findFirst().orElseThrow();
        try {
            RenbefenConfig.CARD_DROP_RATE.set(20.0);          // every roll finds
            // The first find succeeds.
            assertTrue(LandDrops.find(p, bayou));
            List<CardInfo> cards = p.getInventory().getNonEquipmentItems().stream().flatMap(s -> MTGBridge.cardInfo(s).stream()).toList();
            assertEquals(List.of("Bayou"), cards.stream().map(CardInfo::name).toList());
            // The card carries its full type line.
            assertEquals("Land — Swamp Forest", cards.getFirst().typeLine());
            assertEquals(Set.of("Bayou"), Atlases.of(p).lands());
            // On the same day the land is refused.
            assertFalse(LandDrops.find(p, bayou));
            wait(p.level(), LandFinds.WAIT);
            // After LandFinds.WAIT ticks the land can be found again.
            assertTrue(LandDrops.find(p, bayou));
        } finally {
            RenbefenConfig.CARD_DROP_RATE.set(1.0);
        }
    }
}
