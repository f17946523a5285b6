/*
 * Tests that a world hazard grants a card through the event bus, and that the grant is
 * rate-limited per player. Drowning damage is posted straight to the bus, and cards from the
 * depths pool are counted in the inventory. The player is then moved forward in time around the
 * hazard cooldown.
 */
package com.renbefen.mc.loot;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import org.junit.jupiter.api.Test;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import static org.junit.jupiter.api.Assertions.*;

class WorldCardsTest {

    /**
     * Posts the after-damage event with a drowning source and no attacker; the three amounts of 2
     * stand in for one small hit.
     */
    static void drown(ServerPlayer p) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(p, new DamageSource(DamageTypes.DROWN, null, null), 2, 2, 2));
    }

    /**
     * Sums stack counts, so two single cards or one stack of two both read as 2.
     */
    static long cards(ServerPlayer p) {
        return p.getInventory().getNonEquipmentItems().stream()
                .filter(s -> MTGBridge.cardInfo(s).filter(c -> Set.of("Flooded Strand", "Polluted Delta").contains(c.name())).isPresent())  // the depths pool
                .mapToInt(s -> s.getCount()).sum();
    }

    @Test
    void aHazardRollsForItsCardOnlyOncePerCooldown() {
        ServerPlayer p = LandDropsTest.alone("test_loot_hazards");
        try {
            RenbefenConfig.CARD_DROP_RATE.set(20.0);          // every roll finds
            drown(p);
            assertEquals(1, cards(p));
            assertTrue(p.overlayMessages().getLast().getString().startsWith("renbefen.card_drop.found"));
            // One tick short of the cooldown, so the second drowning must still be ignored.
            LandDropsTest.wait(p.level(), WorldCards.HAZARD_COOLDOWN - 1);
            drown(p);
            assertEquals(1, cards(p));
            LandDropsTest.wait(p.level(), 1);
            drown(p);
            assertEquals(2, cards(p));
        } finally {
            // Restores the rate even if an assertion fails, since the config is shared by later
            // tests.
            RenbefenConfig.CARD_DROP_RATE.set(1.0);
        }
    }
}
