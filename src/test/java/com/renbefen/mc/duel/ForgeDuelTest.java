/*
 * Plays a mage duel on the forge engine through the duel screen and its network answers, then a
 * game between two mages that the player only watches. Before each test the AI delay is set to 0
 * and forge is selected by id; both are restored afterwards. nextAsk and awaitEnd poll the server
 * thread, because the engine's questions and the end of the duel arrive on later tasks. Hand
 * sizes, avatars, the client frame, boss bars and the stored replay are checked in step with each
 * question.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.core.replay.ReplayModel;
import com.renbefen.mc.engine.forge.ForgeRes;
import com.renbefen.mc.entity.CreatureAvatarEntity;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.net.DuelPayloads;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import static com.renbefen.mc.duel.DuelManagerTest.host;
import static org.junit.jupiter.api.Assertions.*;

/** A mage duel on the Forge rules engine (the stand-in, on the shipped card data), played through the duel screen. */
@ExtendWith(ForgeRes.Booted.class)
class ForgeDuelTest {

    /**
     * asked is the number of questions already handled; the method returns the newest Ask once
     * more than that many have been sent. It polls 500 times, 20 ms apart, about ten seconds,
     * running server tasks between checks, and throws AssertionError if none comes.
     */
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

    /**
     * Lists each bar as name and fill, prefixed with hidden when the player no longer sees it.
     */
    static List<String> bars(DuelHud hud, ServerPlayer p) throws ReflectiveOperationException {
        List<String> out = new java.util.ArrayList<>();
        for (ServerBossEvent bar : DuelHudTest.bars(hud))
            out.add((bar.getPlayers().contains(p) ? "" : "hidden ") + bar.getName().getString() + " " + bar.getProgress());
        return out;
    }

    private Field selected;
    private Object engineBefore;
    private long delay;

    @BeforeEach
    void forgeWithoutDelay() throws Exception {
        selected = DuelEngines.class.getDeclaredField("selected");
        selected.setAccessible(true);
        engineBefore = selected.get(null);
        // The delay is saved before being set to 0, so the AI acts with no pause and back can
        // restore it.
        delay = RenbefenConfig.AI_DELAY_MS.get();
        RenbefenConfig.AI_DELAY_MS.set(0L);
        selected.set(null, "forge");
    }

    @AfterEach
    void back() throws Exception {
        RenbefenConfig.AI_DELAY_MS.set(delay);
        selected.set(null, engineBefore);
    }

    static void awaitEnd(ServerPlayer p) throws InterruptedException {
        // Uses the same poll as nextAsk, ending once the player has no duel or after about ten
        // seconds.
        for (int i = 0; i < 500 && DuelManager.duelOf(p).isPresent(); i++) {
            Thread.sleep(20);
            host.server.runAllTasks();
        }
        assertTrue(DuelManager.duelOf(p).isEmpty());
    }

    @Test
    void theRulesEngineDealsAndPlaysCardsShowsLifeAndTurnOnBarsAndTheConcededGameIsReplayed() throws Exception {
        ServerPlayer p = DuelManagerTest.player(host.play(), 60);
        // Every card of the deck is a creature, four each of fifteen, so the shuffled hand holds one.
        ItemStack box = p.getMainHandItem();
        List<ItemStack> slots = new ArrayList<>(MTGBridge.readDeckbox(host.server, box).slots());
        List<String> creatures = List.of("Goblin Guide", "Grizzly Bears", "Llanowar Elves", "Elvish Mystic", "Savannah Lions",
                "Serra Angel", "Shivan Dragon", "Air Elemental", "Sengir Vampire", "White Knight", "Hypnotic Specter",
                "Bonecrusher Giant", "Goblin Chainwhirler", "Steel Leaf Champion", "Krenko, Mob Boss");
        // i / 4 gives fifteen names with four copies each: slots 0 to 3 are the first name and 56
        // to 59 the last, and the index also serves as the collector number.
        for (int i = 0; i < 60; i++) slots.set(i, MTGBridge.buildCard(new CardInfo(creatures.get(i / 4), "tst", String.valueOf(i / 4),
                "Creature", Set.of(), Map.of("modern", "legal"), 0, "rare")));
        MTGBridge.writeDeckbox(host.server, box, "Red Box", slots);
        WanderingMage mage = DuelManagerTest.mage(p);
        String me = p.getName().getString(), them = mage.getName().getString();
        assertEquals(1, host.type(p, false, "renbefen duel mage " + mage.getUUID()));
        DuelManager.ActiveDuel duel = DuelManager.duelOf(p).orElseThrow();
        assertEquals("forge", duel.engine.id());

        DuelPayloads.Ask first = nextAsk(p, 0);
        // The first question is a priority prompt with a seven-card opening hand.
        assertEquals(Prompt.Kind.PRIORITY.ordinal(), first.kind());
        assertEquals(7, first.hand().size());
        // Playing the creature puts it on the table, with its avatar beside it.
        PromptService.onAnswer(p, new DuelPayloads.Answer(first.serial(), Prompt.Button.CONFIRM.ordinal(),
                List.of(first.hand().getFirst().cardId()), ""));
        // Playing the first card leaves six in hand and one card shown on the table.
        assertEquals(6, nextAsk(p, 1).hand().size());
        assertEquals(1, duel.shownOnTable());
        // Avatars are searched within 16 blocks of the arena's centre.
        var avatars = DuelArena.level(host.server).getEntitiesOfClass(CreatureAvatarEntity.class, new AABB(duel.arenaCenter()).inflate(16));
        assertEquals(1, avatars.size());
        // flush sends the queued packets to the client, and render fills host.frame, where the
        // line after the avatar's entity line names its model.
        host.flush();
        host.render();                          // the client draws the avatar as the entity it borrows
        List<String> frame = host.frame;
        int at = frame.indexOf(frame.stream().filter(l -> l.startsWith("entity renbefen:creature_avatar at ")).findFirst().orElseThrow());
        assertEquals("  model " + avatars.getFirst().model(), frame.get(at + 1));
        Screen screen = Minecraft.getInstance().gui.screen();
        assertEquals("renbefen.duel.screen", screen.getTitle().getString());
        DuelHud hud = duel.huds.get(p.getUUID());
        // On turn 1, Main 1, both players are at full life, and the mage's bar uses its short
        // name.
        assertEquals(List.of(me + " ♥ 20 · Turn 1 · Main 1 1.0", DuelHud.shortName(them) + " ♥ 20 1.0"), bars(hud, p));
        // Space on the duel screen passes; the host's network carries the answer to the duel.
        screen.keyPressed(new KeyEvent(32, 0, 0));
        host.flush();
        // The pass brings a third question, and the bar has moved on to Main 2.
        nextAsk(p, 2);
        host.flush();
        assertEquals(me + " ♥ 20 · Turn 1 · Main 2 1.0", bars(hud, p).getFirst());
        // The mage plays in its own turn; the next question is in the player's next turn.
        Minecraft.getInstance().gui.screen().keyPressed(new KeyEvent(32, 0, 0));
        host.flush();
        // The fourth question comes in the player's next turn, after the mage's turn.
        nextAsk(p, 3);

        assertEquals(1, host.type(p, false, "renbefen duel concede"));
        awaitEnd(p);
        // Once the duel has ended, every bar is hidden from the player.
        assertTrue(bars(hud, p).stream().allMatch(b -> b.startsWith("hidden ")));
        ReplayModel end = DuelManagerTest.lastReplay(p, "lost");
        // The mage, seat 1, wins on turn 3, back in Main 1 of the player's second turn.
        assertEquals(List.of(1, 3, "Main 1"), List.of(end.winner, end.turn, end.phase));
        assertFalse(end.lastPlayed.isEmpty());  // the mage played in its turn
        assertEquals(20, end.life.get(0));
    }

    @Test
    void aWatchedGameOfMagesEndsByItselfWithAWinner() throws Exception {
        // A player with no deck watches a Commander game between mages; it must end by itself, and
        // its last message must name a winner rather than nobody.
        ServerPlayer p = DuelManagerTest.player(host.play(), 0);
        assertEquals(1, host.type(p, false, "renbefen duel watch commander"));
        awaitEnd(p);
        String end = DuelManagerTest.said(p).getLast();
        assertTrue(end.contains(" won") && !end.contains("nobody"), end);
    }
}
