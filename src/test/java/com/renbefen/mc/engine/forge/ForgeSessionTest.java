/*
 * Plays short duels through ForgeEngine between a human seat and an AI seat. A Heard listener
 * stands in for the mod: it records logs, moves, life and results, and queues each question as an
 * Asked future. A test takes questions with next and answers them by completing the future. Before
 * conceding or stopping, it waits on the future's waiting latch, so the game thread is known to be
 * blocked on a question.
 */
package com.renbefen.mc.engine.forge;

import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.duel.DuelSession;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.core.format.FormatRegistry;
import com.renbefen.mc.core.npc.Bracket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** A duel on the Forge stand-in: a person's seat against an AI seat, on the test card data. */
@ExtendWith(ForgeRes.Booted.class)
class ForgeSessionTest {

    /** Keeps what the engine reports; each question goes into {@code asked} with a future the test answers. */
    static final class Heard implements DuelEngine.Listener {
        /**
         * The listener is called from the game thread and read from the test thread, so each
         * record is a concurrent collection.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<DuelEngine.Result> finished = new CopyOnWriteArrayList<>();
        /**
         * Keeps only the latest life total per seat.
         */
        final Map<Integer, Integer> life = new java.util.concurrent.ConcurrentHashMap<>();
        final BlockingQueue<Asked> asked = new LinkedBlockingQueue<>();
        /**
         * The first finished call opens this latch. Later results still go into finished, which
         * lets tests check that only one came.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> moved = new CopyOnWriteArrayList<>();
        final List<String> told = new CopyOnWriteArrayList<>();

        @Override public void log(String text) { log.add(text); }
        /**
         * The seat is dropped; only the text is kept.
         */
        @Override public void tell(int seat, String text) { told.add(text); }
        @Override public void moved(DuelEngine.CardRef card, int seat, DuelEngine.Zone from, DuelEngine.Zone to,
                                    boolean tapped, boolean land, boolean creature) {
            // Recorded as "seat name FROM TO", for example "0 Goblin Piker COMMAND STACK".
            moved.add(seat + " " + card.name() + " " + from + " " + to);
        }
        @Override public void life(int seat, int life) { this.life.put(seat, life); }
        @Override public void finished(DuelEngine.Result result) { finished.add(result); done.countDown(); }
        /**
         * Returns the queued Asked itself, so completing it in the test answers the engine.
         */
        @Override public CompletableFuture<Prompt.Answer> ask(int seat, Prompt prompt) {
            Asked a = new Asked(seat, prompt);
            asked.add(a);
            return a;
        }
    }

    /** A question, and its answer to come; {@code waiting} opens once the game thread waits on it. */
    static final class Asked extends CompletableFuture<Prompt.Answer> {
        final int seat;
        final Prompt prompt;
        final CountDownLatch waiting = new CountDownLatch(1);

        Asked(int seat, Prompt prompt) { this.seat = seat; this.prompt = prompt; }

        /**
         * Counting down before blocking tells the test the game thread has reached this question;
         * only a wait through get() opens the latch.
         */
        @Override public Prompt.Answer get() throws InterruptedException, java.util.concurrent.ExecutionException {
            waiting.countDown();
            return super.get();
        }
    }

    static DeckList deck(String... names) {
        // Each name becomes four copies in the main deck, with no commander or sideboard.
        return new DeckList(List.of(), java.util.Arrays.stream(names).map(n ->
                new DeckList.Entry(new CardInfo(n, "tst", "1", "", Set.of(), Map.of(), 0, "common"), 4)).toList(), List.of());
    }

    static DuelSession start(Heard heard) {
        // Ann's default deck holds Mountains and a card the engine doesn't know, which produces
        // the left-out log line checked later.
        return start(heard, deck("Mountain", "Unheard Of"));
    }

    static DuelSession start(Heard heard, DeckList ann) {
        // The format is parsed from an empty JSON object.
        var format = FormatRegistry.parse("test_forge", new JsonObject());
        return new ForgeEngine().start(new DuelEngine.Setup(format, List.of(
                new DuelEngine.Seat("Ann", DuelEngine.SeatKind.HUMAN, ann, Optional.empty()),
                new DuelEngine.Seat("Mage", DuelEngine.SeatKind.AI, deck("Goblin Piker"), Optional.of(Bracket.Skill.NOVICE))), 7L), heard);
    }

    static Asked next(Heard heard) throws InterruptedException {
        // Waits up to ten seconds; null means no question came, and the test fails.
        Asked a = heard.asked.poll(10, TimeUnit.SECONDS);
        assertNotNull(a, "no question came");
        return a;
    }

    @Test
    void aPersonAnswersTheirPriorityThenConcedesAndTheMageWinsOnce() throws Exception {
        Heard heard = new Heard();
        DuelSession session = start(heard);
        Asked first = next(heard);
        assertEquals(0, first.seat);
        assertEquals(Prompt.Kind.PRIORITY, first.prompt.kind());
        // Passing priority lets the game go on to the next question.
        first.complete(Prompt.Answer.of(Prompt.Button.PASS));
        Asked second = next(heard);
        // Ann concedes only once the game thread is waiting on the second question.
        assertTrue(second.waiting.await(10, TimeUnit.SECONDS));
        session.concede(0);
        assertTrue(heard.done.await(10, TimeUnit.SECONDS));
        assertTrue(second.isCancelled());
        // The result can become readable slightly after finished is called, so it is polled for up
        // to 100 times 20 ms, two seconds.
        for (int i = 0; i < 100 && session.result().isEmpty(); i++) Thread.sleep(20);
        DuelEngine.Result r = session.result().orElseThrow();
        assertEquals(1, r.winnerSeat());
        assertEquals("Mage won", r.reason());
        // Exactly one result was reported, and it equals the session's own.
        assertEquals(List.of(r), heard.finished);
        // No life changed, so each seat shows its starting 20.
        assertEquals(Map.of(0, 20, 1, 20), heard.life);
        assertTrue(heard.log.contains("Ann: Forge doesn't know [Unheard Of]; left out."), heard.log.toString());
    }

    @Test
    void aPersonIsOfferedTheirCommanderAndCastsItFromTheCommandZoneOntoTheBattlefield() throws Exception {
        Heard heard = new Heard();
        // A command_zone entry gives the format a command zone, where the one-card commander
        // section goes.
        var format = FormatRegistry.parse("test_commander", JsonParser.parseString("{\"command_zone\": {}}").getAsJsonObject());
        DeckList ann = new DeckList(List.of(new DeckList.Entry(new CardInfo("Goblin Piker", "tst", "1", "", Set.of(), Map.of(), 0, "common"), 1)),
                deck("Mountain").main(), List.of());
        DuelSession session = new ForgeEngine().start(new DuelEngine.Setup(format, List.of(
                new DuelEngine.Seat("Ann", DuelEngine.SeatKind.HUMAN, ann, Optional.empty()),
                new DuelEngine.Seat("Mage", DuelEngine.SeatKind.AI, deck("Mountain"), Optional.of(Bracket.Skill.NOVICE))), 7L), heard);
        Asked first = next(heard);
        // The id of Ann's commander as shown in the prompt's command zone, which must also be
        // among the options.
        int commander = first.prompt.context().command().getFirst().id();
        assertTrue(first.prompt.options().stream().anyMatch(o -> o.id() == commander), first.prompt.options().toString());
        first.complete(Prompt.Answer.pick(commander));
        Asked second = next(heard);
        // the moves each seat is shown: from Ann's command zone onto the stack, and onto the battlefield
        assertTrue(heard.moved.containsAll(List.of("0 Goblin Piker COMMAND STACK", "0 Goblin Piker STACK BATTLEFIELD")),
                heard.moved.toString());
        // With the commander cast, the command zone shown to Ann is empty.
        assertTrue(second.prompt.context().command().isEmpty());
        assertTrue(second.waiting.await(10, TimeUnit.SECONDS));
        session.concede(0);
        assertTrue(heard.done.await(10, TimeUnit.SECONDS));
    }

    @Test
    void aPersonDiscardsTheCardTheyPickToCastASpellOrCancelsAndKeepsIt() throws Exception {
        Heard heard = new Heard();
        DuelSession session = start(heard, deck("Tormenting Voice", "Mountain"));
        Asked first = next(heard);
        // seven of the four voices and four mountains: at least three of each in hand
        List<Integer> voices = first.prompt.options().stream().filter(o -> o.label().equals("Tormenting Voice"))
                .map(Prompt.Option::id).toList();
        // Casting the first voice leads to a question of which card to discard.
        first.complete(Prompt.Answer.pick(voices.get(0)));
        Asked discard = next(heard);
        // the other six cards of the hand, the spell being on the stack
        assertEquals(Prompt.Kind.CHOOSE, discard.prompt.kind());
        assertEquals(6, discard.prompt.options().size());
        assertTrue(discard.prompt.options().stream().noneMatch(o -> o.id() == voices.get(0)));
        int mountain = discard.prompt.options().stream().filter(o -> o.label().equals("Mountain")).findFirst().orElseThrow().id();
        // A Mountain is discarded. The moves then show the voice going to the stack, the Mountain
        // to the graveyard, and the voice from the stack to the graveyard.
        discard.complete(Prompt.Answer.pick(mountain));
        Asked second = next(heard);
        assertTrue(heard.moved.containsAll(List.of("0 Tormenting Voice HAND STACK", "0 Mountain HAND GRAVEYARD",
                "0 Tormenting Voice STACK GRAVEYARD")), heard.moved.toString());
        // The discarded Mountain is gone from the hand shown next.
        assertTrue(second.prompt.context().hand().stream().noneMatch(c -> c.id() == mountain));

        // cancelled, the discard leaves the spell in the hand
        second.complete(Prompt.Answer.pick(voices.get(1)));
        // The next question is the discard for the second voice, and cancelling it aborts the
        // cast.
        next(heard).complete(Prompt.Answer.of(Prompt.Button.CANCEL));
        Asked third = next(heard);
        // The refused cast is told to the seat as this single line.
        assertEquals(List.of("You can't play Tormenting Voice now."), heard.told);
        // The second voice is still in the hand shown after the cancel.
        assertTrue(third.prompt.context().hand().stream().anyMatch(c -> c.id() == voices.get(1)));
        assertTrue(third.waiting.await(10, TimeUnit.SECONDS));
        session.concede(0);
        assertTrue(heard.done.await(10, TimeUnit.SECONDS));
    }

    @Test
    void theMagesConcessionOrAStopEndsTheGameOnceWithItsOwnResult() throws Exception {
        Heard heard = new Heard();
        DuelSession session = start(heard);
        assertTrue(next(heard).waiting.await(10, TimeUnit.SECONDS));
        // The Mage concedes first; Ann's later concession changes nothing, since only one result
        // is reported.
        session.concede(1);
        session.concede(0);
        assertTrue(heard.done.await(10, TimeUnit.SECONDS));
        // Seat 0 wins with reason "Mage conceded" at turn 1.
        assertEquals(List.of(new DuelEngine.Result(0, "Mage conceded", 1)), heard.finished);

        Heard stopped = new Heard();
        DuelSession other = start(stopped);
        assertTrue(next(stopped).waiting.await(10, TimeUnit.SECONDS));
        // Stopping twice still yields one result.
        other.stop();
        other.stop();
        assertTrue(stopped.done.await(10, TimeUnit.SECONDS));
        // A stop ends in a draw with reason "stopped" at turn 1.
        assertEquals(List.of(new DuelEngine.Result(DuelEngine.Result.DRAW, "stopped", 1)), stopped.finished);
    }
}
