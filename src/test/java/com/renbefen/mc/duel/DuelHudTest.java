/*
 * Checks the boss bars a DuelHud shows, one per seat: their text, fill and colour. The private
 * bars array is read by reflection, and ForgeDuelTest reuses that helper.
 */
package com.renbefen.mc.duel;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

import static org.junit.jupiter.api.Assertions.*;

class DuelHudTest {

    /** The HUD's boss bars, one a seat. */
    static ServerBossEvent[] bars(DuelHud hud) throws ReflectiveOperationException {
        Field f = DuelHud.class.getDeclaredField("bars");
        f.setAccessible(true);
        return (ServerBossEvent[]) f.get(hud);
    }

    @Test
    void barsFillByLifeWithinTheirRangeNameTheActiveSeatAndColourFromTheViewer() throws Exception {
        ServerPlayer p = DuelManagerTest.host.join();
        // Three seats with a starting life of 20; the test expects the bar of seat 1 to be green.
        DuelHud hud = new DuelHud(new String[] {"Ann", "Mira · Adept", "Bob"}, 20, 1);
        hud.show(p);
        hud.life(0, 25);
        hud.life(1, 5);
        hud.life(2, -3);
        // Seat 3 is outside the three bars; the names checked below show it changes none of them.
        hud.life(3, 1);
        // Only the bar of the active seat, seat 2, carries the turn and phase text.
        hud.turn(4, 2);
        hud.phase(2, "Combat");
        List<ServerBossEvent> bars = List.of(bars(hud));
        // The second seat's name is shown without the part after its middle dot.
        assertEquals(List.of("Ann ♥ 25", "Mira ♥ 5", "Bob ♥ -3 · Turn 4 · Combat"),
                bars.stream().map(b -> b.getName().getString()).toList());
        // Fill is life over starting life, clamped to 0 to 1: 25/20 becomes 1, 5/20 is 0.25 and
        // -3/20 becomes 0.
        assertEquals(List.of(1f, 0.25f, 0f), bars.stream().map(BossEvent::getProgress).toList());
        assertEquals(BossEvent.BossBarColor.GREEN, bars.get(1).getColor());
        assertNotEquals(bars.get(0).getColor(), bars.get(2).getColor());
        hud.close();
        // After close, no bar has any player left on it.
        assertTrue(bars.stream().allMatch(b -> b.getPlayers().isEmpty()));
    }
}
