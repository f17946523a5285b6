/*
 * Tests how a player's spark ignites and what blessings it grants. Recorded duel wins build toward
 * ignition, which gives a leader card of the winning colour. On slow ticks, the primary colour's
 * blessing is applied or removed. Settling removes only the effects and health the blessing added,
 * and the slow tick is driven by moving the tick count to the next multiple of 40.
 */
package com.renbefen.mc.progress;

import com.renbefen.host.ModHost;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.progress.Spark;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import static org.junit.jupiter.api.Assertions.*;

class SparkEventsTest {

    static void slowTick(ServerPlayer p) {
        // Moves to the next multiple of 40 strictly ahead; for example, 53 becomes 80 and 80
        // becomes 120.
        p.tickCount += 40 - p.tickCount % 40;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
    }

    @Test
    void threeWinsIgniteTheSparkGiveALeaderOfItsColourAndKeepItsBlessingApplied() {
        ServerPlayer p = ModHost.get().join();
        SparkEvents.recordWin(p, Set.of(Spark.Color.U), 1);
        SparkEvents.recordWin(p, Set.of(Spark.Color.U), 1);
        // Two wins of weight 1 are not enough.
        assertFalse(SparkEvents.get(p).ignited());
        SparkEvents.recordWin(p, Set.of(Spark.Color.U), 1);
        assertTrue(SparkEvents.get(p).ignited());
        assertTrue(p.systemMessages().stream().anyMatch(c -> c.getString().equals("renbefen.spark.ignited")));
        List<String> cards = p.getInventory().getNonEquipmentItems().stream()
                .flatMap(s -> MTGBridge.cardInfo(s).stream()).map(CardInfo::name).toList();
        // Ignition added one card, and no others.
        assertEquals(List.of("Tetsuko Umezawa, Fugitive"), cards);

        slowTick(p);
        MobEffectInstance boon = p.getEffect(MobEffects.WATER_BREATHING);
        // The U blessing is an infinite, ambient water breathing effect.
        assertTrue(boon != null && boon.isInfiniteDuration() && boon.isAmbient());
        try {
            RenbefenConfig.SPARK_BLESSINGS.set(false);
            slowTick(p);
            // With blessings off, the next slow tick removes it.
            assertNull(p.getEffect(MobEffects.WATER_BREATHING));
        } finally {
            // The flag is restored even if the test fails, so other tests keep blessings on.
            RenbefenConfig.SPARK_BLESSINGS.set(true);
        }
    }

    @Test
    void blessingsFollowThePrimaryColourAndLeaveOtherEffectsAlone() {
        ServerPlayer p = ModHost.get().join();
        p.addEffect(new MobEffectInstance(MobEffects.HASTE, 600));
        SparkEvents.recordWin(p, Set.of(Spark.Color.G), 3);      // a strong opponent ignites at once
        assertTrue(SparkEvents.get(p).ignited());
        float base = p.getMaxHealth();
        slowTick(p);
        // The G blessing adds 4 to maximum health.
        assertEquals(base + 4, p.getMaxHealth());
        assertFalse(p.getEffect(MobEffects.HASTE).isInfiniteDuration(), "a potion is not a boon");
        p.setHealth(base + 4);

        SparkEvents.attune(p, Spark.Color.B, 5);
        slowTick(p);
        // Re-attuning to B removes the added health, and current health is cut back to the old
        // maximum.
        assertEquals(base, p.getMaxHealth());
        assertEquals(base, p.getHealth());
        assertNotNull(p.getEffect(MobEffects.HASTE), "settling removes only its own boons");
        p.setHealth(10);
        // The player deals 20 magic damage to another player, as both direct and causing entity.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(ModHost.get().join(),
                new DamageSource(DamageTypes.MAGIC, p, p), 20, 20, 20));
        // Health going from 10 to 12 shows the B blessing returns 2 health to the dealer.
        assertEquals(12, p.getHealth());
    }
}
