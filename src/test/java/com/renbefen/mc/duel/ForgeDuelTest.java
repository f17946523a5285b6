package com.renbefen.mc.duel;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.core.replay.ReplayModel;
import com.renbefen.mc.engine.forge.ForgeRes;
import com.renbefen.mc.engine.forge.ForgeRuntime;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.net.DuelPayloads;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import static com.renbefen.mc.duel.DuelManagerTest.host;
import static org.junit.jupiter.api.Assertions.*;

/** A mage duel on the Forge rules engine (the stand-in, on the shipped card data), played through the duel screen. */
class ForgeDuelTest {

    static DuelPayloads.Ask nextAsk(ServerPlayer p, int asked) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            List<DuelPayloads.Ask> asks = PacketDistributor.sentTo(p).stream()
                    .filter(DuelPayloads.Ask.class::isInstance).map(DuelPayloads.Ask.class::cast).toList();
            if (asks.size() > asked) return asks.getLast();
            Thread.sleep(20);
            host.server.runAllTasks();
        }
        throw new AssertionError("no question came");
    }

    static List<String> bars(DuelHud hud, ServerPlayer p) throws ReflectiveOperationException {
        List<String> out = new java.util.ArrayList<>();
        for (ServerBossEvent bar : DuelHudTest.bars(hud))
            out.add((bar.getPlayers().contains(p) ? "" : "hidden ") + bar.getName().getString() + " " + bar.getProgress());
        return out;
    }

    @Test
    void theRulesEngineShowsLifeAndTurnOnBarsAndTheConcededGameIsReplayed() throws Exception {
        ForgeRuntime.State boot = ForgeRes.load();
        Field selected = DuelEngines.class.getDeclaredField("selected");
        selected.setAccessible(true);
        Object engineBefore = selected.get(null);
        long delay = RenbefenConfig.AI_DELAY_MS.get();
        try {
            RenbefenConfig.AI_DELAY_MS.set(0L);
            selected.set(null, "forge");
            ServerPlayer p = DuelManagerTest.player(host.play(), 60);
            WanderingMage mage = DuelManagerTest.mage(p);
            String me = p.getName().getString(), them = mage.getName().getString();
            assertEquals(1, host.type(p, false, "renbefen duel mage " + mage.getUUID()));
            DuelManager.ActiveDuel duel = DuelManager.duelOf(p).orElseThrow();
            assertEquals("forge", duel.engine.id());

            assertEquals(Prompt.Kind.PRIORITY.ordinal(), nextAsk(p, 0).kind());
            host.flush();
            Screen screen = Minecraft.getInstance().gui.screen();
            assertEquals("renbefen.duel.screen", screen.getTitle().getString());
            DuelHud hud = duel.huds.get(p.getUUID());
            assertEquals(List.of(me + " ♥ 20 · Turn 1 · Main 1 1.0", DuelHud.shortName(them) + " ♥ 20 1.0"), bars(hud, p));
            // Space on the duel screen passes; the host's network carries the answer to the duel.
            screen.keyPressed(new KeyEvent(32, 0, 0));
            host.flush();
            nextAsk(p, 1);
            assertEquals(me + " ♥ 20 · Turn 1 · Main 2 1.0", bars(hud, p).getFirst());

            assertEquals(1, host.type(p, false, "renbefen duel concede"));
            for (int i = 0; i < 500 && DuelManager.duelOf(p).isPresent(); i++) {
                Thread.sleep(20);
                host.server.runAllTasks();
            }
            assertTrue(DuelManager.duelOf(p).isEmpty());
            assertTrue(bars(hud, p).stream().allMatch(b -> b.startsWith("hidden ")));
            ReplayModel end = DuelManagerTest.lastReplay(p, "lost");
            assertEquals(List.of(1, 1, "Main 2"), List.of(end.winner, end.turn, end.phase));
            assertEquals(20, end.life.get(0));
        } finally {
            RenbefenConfig.AI_DELAY_MS.set(delay);
            selected.set(null, engineBefore);
            ForgeRes.restore(boot);
        }
    }
}
