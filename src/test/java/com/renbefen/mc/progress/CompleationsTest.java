/*
 * Tests the compleation meter for players in New Phyrexia. The meter rises each second at the rate
 * of the sphere the player stands in and drains at a fixed rate elsewhere. When full, it ejects
 * the player and bars their return until it drains to about half. Steps on the way slow healing,
 * and creative players are skipped. Time is driven by setting the tick count and posting a player
 * tick event.
 */
package com.renbefen.mc.progress;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.progress.Compleation;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.core.world.PhyrexiaSpheres.Sphere;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import static org.junit.jupiter.api.Assertions.*;

class CompleationsTest {

    /**
     * Places a fresh player ten blocks above the sphere's floor, which puts them inside that
     * sphere.
     */
    static ServerPlayer inNewPhyrexia(Sphere s) {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        p.teleportTo(host.level(PlaneGuard.NEW_PHYREXIA), 40, s.bottom() + 10, 40, Set.of(), 0, 0, false);
        return p;
    }

    /** One second of play: the player's tick on a whole second that is no deck-colour check. */
    static void second(ServerPlayer p) {
        // Rounds the tick count down to a hundred and adds 120; for example, 53 becomes 120 and
        // 250 becomes 320. Each call therefore lands on a whole-second tick outside the
        // deck-colour check.
        p.tickCount = p.tickCount / 100 * 100 + 120;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
    }

    @Test
    void theMeterRisesEachSecondInNewPhyrexiaAndDrainsAway() {
        ServerPlayer p = inNewPhyrexia(Sphere.MONUMENTAL_FACADE);
        Compleations.set(p, new Compleation(0.3, false));
        second(p);
        // One second in the facade adds exactly that sphere's per-second rate.
        double there = 0.3 + Compleation.perSecond(Sphere.MONUMENTAL_FACADE);
        assertEquals(there, Compleations.get(p).level(), 1e-12);
        p.teleportTo(ModHost.get().server.overworld(), 0, 64, 0, Set.of(), 0, 0, false);
        second(p);
        // Away from New Phyrexia, one second removes 1/(DRAIN_MINUTES*60), so a full meter empties
        // in DRAIN_MINUTES minutes.
        assertEquals(there - 1.0 / (Compleation.DRAIN_MINUTES * 60), Compleations.get(p).level(), 1e-12);
    }

    @Test
    void aPlayerTheOperatorPutsInALowerSphereStandsThereAndRisesAtItsRate() {
        ModHost host = ModHost.get();
        ServerPlayer p = host.join();
        // Placed far out at 60 above Mirrex's floor by the host, as an operator would place them,
        // and not by walking down.
        host.tp(p, host.level(PlaneGuard.NEW_PHYREXIA), 9500, Sphere.MIRREX.bottom() + 60, 9500);
        assertEquals(Sphere.MIRREX, PhyrexiaSpheres.sphereAt(p.getBlockY()));
        Compleations.set(p, new Compleation(0.3, false));
        second(p);
        assertEquals(0.3 + Compleation.perSecond(Sphere.MIRREX), Compleations.get(p).level(), 1e-12);
    }

    @Test
    void aFullMeterThrowsThePlayerOutAndBarsTheirReturnUntilDrained() {
        ServerPlayer p = inNewPhyrexia(Sphere.SEEDCORE);
        // At 0.9995, a single second at the Seedcore rate fills the meter.
        Compleations.set(p, new Compleation(0.9995, false));
        second(p);
        assertNotEquals(PlaneGuard.NEW_PHYREXIA, p.level().dimension());
        assertTrue(Compleations.get(p).compleated());
        assertTrue(p.systemMessages().getLast().getString().startsWith("renbefen.compleation.compleated"));
        assertTrue(Compleations.refusal(p).isPresent());

        // A return attempt while compleated is thrown out again on the next second.
        p.teleportTo(ModHost.get().level(PlaneGuard.NEW_PHYREXIA), 40, 80, 40, Set.of(), 0, 0, false);
        second(p);
        assertNotEquals(PlaneGuard.NEW_PHYREXIA, p.level().dimension());
        assertTrue(p.systemMessages().getLast().getString().startsWith("renbefen.compleation.refused"));

        Compleations.set(p, new Compleation(0.5002, true));       // drained to just above the half
        // The bar is lifted on the next tick, not when the meter is set.
        assertTrue(Compleations.refusal(p).isPresent());
        second(p);
        assertTrue(Compleations.refusal(p).isEmpty());
        assertTrue(p.systemMessages().getLast().getString().startsWith("renbefen.compleation.welcome_back"));
    }

    @Test
    void crossingAStepIsToldAndSlowsHealingWhileCreativePlayersStayUntouched() {
        ServerPlayer p = inNewPhyrexia(Sphere.SEEDCORE);
        // Just under a step, so one second crosses it; before that the heal passes through
        // untouched.
        Compleations.set(p, new Compleation(0.2495, false));
        LivingHealEvent before = NeoForge.EVENT_BUS.post(new LivingHealEvent(p, 4f));
        assertEquals(4f, before.getAmount());
        second(p);
        assertTrue(p.systemMessages().getLast().getString().startsWith("renbefen.compleation.step.slow_healing"));
        // After the step, healing is halved: 4 becomes 2.
        assertEquals(2f, NeoForge.EVENT_BUS.post(new LivingHealEvent(p, 4f)).getAmount());

        ServerPlayer creative = inNewPhyrexia(Sphere.SEEDCORE);
        creative.getAbilities().instabuild = true;
        second(creative);
        // A creative player stays at the initial 0 in the same sphere.
        assertEquals(0, Compleations.get(creative).level());
    }
}
