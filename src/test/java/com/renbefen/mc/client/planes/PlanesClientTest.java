/*
 * Posts NeoForge client events straight onto EVENT_BUS to exercise the mod's listeners. The cases
 * are: sandstorm fog that fades in and out in Rabiah only; blood moon fog that reddens Innistrad
 * only; the compleation HUD layer; planar maps that open a screen only on a client level; and
 * Pyrulea's upside-down camera roll and negated mouse sensitivity. Fog and event state outlives a
 * test, so tests switch it off in finally blocks or call fresh() again.
 */
package com.renbefen.mc.client.planes;

import com.renbefen.mc.core.world.PyruleaShape;
import com.renbefen.mc.net.CompleationPayload;
import com.renbefen.mc.net.SandstormPayload;
import com.renbefen.mc.net.WorldEventPayload;
import com.renbefen.mc.registry.ModItems;
import com.renbefen.mc.world.PlaneGuard;
import org.junit.jupiter.api.Test;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

class PlanesClientTest {

    static void ticks(int n) {
        // Each posted Post event advances the listeners one client tick.
        for (int i = 0; i < n; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** How far the fog ends, from 100 blocks before the mod's listeners. */
    static float fogEnd() {
        FogData fog = new FogData();
        // Both fog ends start at 100 blocks, so any drop in environmentalEnd comes from the
        // listeners.
        fog.environmentalEnd = fog.renderDistanceEnd = 100;
        NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogType.ATMOSPHERIC, fog));
        return fog.environmentalEnd;
    }

    /** The fog colour after the mod's listeners, from mid grey. */
    static List<Float> fogColour() {
        // Starts from mid grey, so an unchanged 0.5 in every channel means no tint was applied.
        var colour = new ViewportEvent.ComputeFogColor(0.5f, 0.5f, 0.5f);
        NeoForge.EVENT_BUS.post(colour);
        return List.of(colour.getRed(), colour.getGreen(), colour.getBlue());
    }

    @Test
    void aSandstormFogsRabiahInAndOutAndNowhereElse() {
        Minecraft mc = fresh();
        // The level is Rabiah before the storm starts.
        mc.level = new ClientLevel(PlaneGuard.RABIAH);
        try {
            HOST.deliver(new SandstormPayload(true));
            // After 20 ticks the end is 61, halfway from 100 to the full storm's 22: 100 - (100 -
            // 22) * 0.5 = 61. The full 22 is reached by 60 ticks.
            ticks(20);                  // half way in
            assertEquals(61, fogEnd(), 0.01);
            List<Float> sand = fogColour();
            // Sand tint: red above green above blue.
            assertTrue(sand.get(0) > sand.get(1) && sand.get(1) > sand.get(2));
            ticks(40);
            assertEquals(22, fogEnd(), 0.01);
            HOST.deliver(new SandstormPayload(false));
            ticks(40);
            // Forty ticks after the storm ends, the fog is back to 100.
            assertEquals(100, fogEnd(), 0.01);
            HOST.deliver(new SandstormPayload(true));
            mc.level = new ClientLevel(PlaneGuard.INNISTRAD);
            ticks(20);
            // The storm is on, but the level is Innistrad, so the fog stays at 100.
            assertEquals(100, fogEnd(), 0.01);
        } finally {
            // Switches the storm off even on failure so no fog leaks into other tests.
            HOST.deliver(new SandstormPayload(false));
        }
    }

    @Test
    void aBloodMoonReddensOnlyInnistradsFog() {
        Minecraft mc = fresh();
        try {
            HOST.deliver(new WorldEventPayload("blood_moon"));
            // event() reports the name of the last world event delivered.
            assertEquals("blood_moon", SandstormClient.event());
            mc.level = new ClientLevel(PlaneGuard.RABIAH);
            ticks(40);
            // Even after 40 ticks, Rabiah's fog stays mid grey under a blood moon.
            assertEquals(List.of(0.5f, 0.5f, 0.5f), fogColour());
            mc.level = new ClientLevel(PlaneGuard.INNISTRAD);
            ticks(40);
            List<Float> red = fogColour();
            // In Innistrad, after 40 ticks, the colour sits at the full blood tint within 1e-5.
            assertArrayEquals(new float[] { 0.55f, 0.06f, 0.06f }, new float[] { red.get(0), red.get(1), red.get(2) }, 1e-5f);
        } finally {
            // An empty event name clears the event; the 40 ticks let it fade before the client is
            // reset.
            HOST.deliver(new WorldEventPayload(""));
            ticks(40);
            fresh();
        }
    }

    @Test
    void theCompleationGaugeShowsTheLastLevelSent() {
        Minecraft mc = fresh();
        // The HUD layer is found by its id among the layers the host registered.
        var layer = HOST.layers.layers.get(Identifier.fromNamespaceAndPath("renbefen", "compleation"));
        mc.player = HOST.join();
        try {
            HOST.deliver(new CompleationPayload(0.4f, false));
            // Drawn records the text drawn on a 427 by 240 surface. A new one for each render
            // keeps the lists apart.
            Drawn hud = new Drawn(427, 240);
            layer.render(hud, null);
            // A level of 0.4 shows as 40%. The true flag switches to the hud_barred key, and a
            // level of 0 draws nothing.
            assertEquals(List.of("renbefen.compleation.hud[40%]"), hud.text);
            HOST.deliver(new CompleationPayload(1f, true));
            layer.render(hud = new Drawn(427, 240), null);
            assertEquals(List.of("renbefen.compleation.hud_barred[100%]"), hud.text);
            HOST.deliver(new CompleationPayload(0f, false));
            layer.render(hud = new Drawn(427, 240), null);
            assertEquals(List.of(), hud.text);
        } finally {
            HOST.deliver(new CompleationPayload(0f, false));
        }
    }

    @Test
    void aPlanarMapOpensItsPlanesMapOnTheClientOnly() {
        Minecraft mc = fresh();
        var player = HOST.join();
        var map = ModItems.PLANAR_MAPS.get("theros").get();
        // Used with the player's server level, the map opens no screen; with a client level, it
        // opens PlanarMapScreen titled with the map item's name.
        map.use(player.level(), player, InteractionHand.MAIN_HAND);
        assertNull(mc.gui.screen());
        map.use(new ClientLevel(PlaneGuard.THEROS), player, InteractionHand.MAIN_HAND);
        assertInstanceOf(PlanarMapScreen.class, mc.gui.screen());
        assertEquals(List.of("item.renbefen.planar_map_theros"), draw(0, 0));
    }

    @Test
    void upsideDownInPyruleaTheCameraRollsOverAndTurningMirrors() {
        Minecraft mc = fresh();
        var player = HOST.join();
        player.setLevel(HOST.level(PlaneGuard.PYRULEA));
        // Twenty blocks above MID is the upside-down half.
        player.setPos(0, PyruleaShape.MID + 20, 0);
        mc.player = player;
        float roll = 0;
        for (int frame = 0; frame < 20; frame++) {
            var angles = new ViewportEvent.ComputeCameraAngles(0);
            NeoForge.EVENT_BUS.post(angles);
            roll = angles.getRoll();
            // The first frame rolls 9 degrees, and by the twentieth the roll is 180, consistent
            // with 9 degrees a frame.
            if (frame == 0) assertEquals(9, roll);
        }
        assertEquals(180, roll);
        var turn = new CalculatePlayerTurnEvent(0.5);
        NeoForge.EVENT_BUS.post(turn);
        // While upside down, a sensitivity of 0.5 comes back as -0.5 - 2/3, about -1.1667, so
        // horizontal turning is mirrored.
        assertEquals(-0.5 - 2.0 / 3, turn.getMouseSensitivity(), 1e-9);
        // Twenty blocks below MID, after twenty frames to roll back, sensitivity passes through
        // unchanged.
        player.setPos(0, PyruleaShape.MID - 20, 0);
        for (int frame = 0; frame < 20; frame++) NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(0));
        turn = new CalculatePlayerTurnEvent(0.5);
        NeoForge.EVENT_BUS.post(turn);
        assertEquals(0.5, turn.getMouseSensitivity());
        fresh();
    }
}
