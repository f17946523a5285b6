/*
 * Checks the round trip between an engine's prompt and a player's duel screen. PromptService.ask
 * sends an Ask payload that carries a serial, and the player replies with an Answer naming that
 * serial. The service then either completes the engine's future and sends a Close, or refuses the
 * answer and leaves the question open. The helpers build a player whose connection accepts Ask
 * payloads, run queued server tasks after each ask so packets go out, and read back what
 * PacketDistributor recorded for that player.
 */
package com.renbefen.mc.duel;

import com.renbefen.host.ModHost;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.net.DuelPayloads;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import static org.junit.jupiter.api.Assertions.*;

/** An engine's questions put to players with the duel screen, and their answers carried back. */
class PromptServiceTest {

    /**
     * The shared test host: its server is where the service schedules work, and its join() adds
     * players.
     */
    final ModHost host = ModHost.get();

    /**
     * A choice of exactly two among options 5, 7 and 9, with only Confirm and Cancel offered, so
     * Pass or a single pick is refused.
     */
    static final Prompt PICK_TWO = new Prompt(Prompt.Kind.CHOOSE, "Pick two", List.of(option(5), option(7), option(9)),
            2, 2, EnumSet.of(Prompt.Button.CONFIRM, Prompt.Button.CANCEL));

    static Prompt.Option option(int id) {
        return new Prompt.Option(id, "Card " + id, Optional.of(new DuelEngine.CardRef(id, "Card " + id, "tst", "1", false)), "");
    }

    ServerPlayer withScreen() {
        ServerPlayer p = host.join();
        // The connection lists the Ask payload's channel as accepted, so this player can be sent
        // the duel screen's questions.
        p.connection = new ServerGamePacketListenerImpl(Set.of(DuelPayloads.Ask.TYPE.id()));
        return p;
    }

    CompletableFuture<Prompt.Answer> ask(ServerPlayer p, Prompt prompt) {
        CompletableFuture<Prompt.Answer> asked = PromptService.ask(host.server, p.getUUID(), prompt, c -> ItemStack.EMPTY);
        // ask only queues work on the server; running the tasks here sends the Ask so the caller
        // can read it from PacketDistributor.
        host.server.runAllTasks();
        return asked;
    }

    static <T extends CustomPacketPayload> List<T> sent(ServerPlayer p, Class<T> type) {
        return PacketDistributor.sentTo(p).stream().filter(type::isInstance).map(type::cast).toList();
    }

    static DuelPayloads.Answer answer(DuelPayloads.Ask ask, Prompt.Button b, Integer... chosen) {
        // Buttons travel as their ordinal, and the chosen ids as a list in the order given.
        return new DuelPayloads.Answer(ask.serial(), b.ordinal(), List.of(chosen), "");
    }

    @Test
    void aPlayersAnswerSettlesTheEnginesQuestionAndTakesDownTheScreen() {
        ServerPlayer p = withScreen();
        CompletableFuture<Prompt.Answer> f = ask(p, PICK_TWO);
        DuelPayloads.Ask shown = sent(p, DuelPayloads.Ask.class).getLast();
        assertEquals(List.of(5, 7, 9), shown.options().stream().map(DuelPayloads.OptionShown::id).toList());
        assertEquals(List.of(Prompt.Button.CONFIRM.ordinal(), Prompt.Button.CANCEL.ordinal()), shown.buttons());

        // The picks are given as 9 then 5, and the settled answer keeps that order.
        PromptService.onAnswer(p, answer(shown, Prompt.Button.CONFIRM, 9, 5));
        host.server.runAllTasks();
        assertEquals(Prompt.Answer.pick(List.of(9, 5)), f.getNow(null));
        assertEquals(new DuelPayloads.Close(shown.serial()), PacketDistributor.sentTo(p).getLast());
        // Once the question is settled nothing is left to show again, so reopen reports false.
        assertFalse(PromptService.reopen(p));
    }

    @Test
    void aRefusedOrStaleAnswerLeavesTheLiveQuestionOpenAndShownAgain() {
        ServerPlayer p = withScreen();
        ask(p, PICK_TWO);
        DuelPayloads.Ask replaced = sent(p, DuelPayloads.Ask.class).getLast();
        // Asking the same player again replaces the first question, and the new Ask gets a fresh
        // serial.
        CompletableFuture<Prompt.Answer> live = ask(p, PICK_TWO);
        DuelPayloads.Ask shown = sent(p, DuelPayloads.Ask.class).getLast();
        assertNotEquals(replaced.serial(), shown.serial());

        // An answer naming the replaced serial is stale: it settles nothing and shows the live
        // question again, which is the third Ask sent.
        PromptService.onAnswer(p, answer(replaced, Prompt.Button.CONFIRM, 5, 7));
        assertEquals(3, sent(p, DuelPayloads.Ask.class).size());
        // One pick where two are required, then Pass, which this prompt doesn't offer: each is
        // refused with an illegal-answer system message.
        PromptService.onAnswer(p, answer(shown, Prompt.Button.CONFIRM, 5));
        PromptService.onAnswer(p, answer(shown, Prompt.Button.PASS));
        assertEquals(List.of("renbefen.prompt.illegal", "renbefen.prompt.illegal"),
                p.systemMessages().stream().map(Component::getString).filter(s -> s.startsWith("renbefen.prompt")).toList());
        // Button ordinal 99 matches no button; after it, five Asks have been sent in all and the
        // engine's future is still open.
        PromptService.onAnswer(p, new DuelPayloads.Answer(shown.serial(), 99, List.of(), ""));
        assertEquals(5, sent(p, DuelPayloads.Ask.class).size());
        assertFalse(live.isDone());
        // reopen re-sends the live question under its own serial and reports true.
        assertTrue(PromptService.reopen(p));
        assertEquals(shown.serial(), sent(p, DuelPayloads.Ask.class).getLast().serial());

        // Cancelling completes the future as cancelled and takes the screen down with a Close for
        // the live serial.
        PromptService.cancel(p.getUUID());
        host.server.runAllTasks();
        assertTrue(live.isCancelled());
        assertEquals(new DuelPayloads.Close(shown.serial()), PacketDistributor.sentTo(p).getLast());
        // An answer arriving after the cancel sends nothing new, so the last packet is still the
        // Close.
        PromptService.onAnswer(p, answer(shown, Prompt.Button.CANCEL));
        assertEquals(new DuelPayloads.Close(shown.serial()), PacketDistributor.sentTo(p).getLast());
    }

    @Test
    void anAbsentPlayerTakesTheDefaultAndAnAutoAnsweredOneItsRule() {
        // This UUID belongs to no joined player, so the question is settled at once with the
        // button the prompt prefers.
        CompletableFuture<Prompt.Answer> absent = PromptService.ask(host.server, UUID.randomUUID(), PICK_TWO.preferring(Prompt.Button.CANCEL), c -> ItemStack.EMPTY);
        host.server.runAllTasks();
        assertEquals(Prompt.Answer.of(Prompt.Button.CANCEL), absent.getNow(null));
        ServerPlayer p = withScreen();
        // AUTO_ANSWER is static and keyed by player, so the rule is removed in finally to keep it
        // from answering later tests; here it picks the last option's id, 9, then 5.
        PromptService.AUTO_ANSWER.put(p.getUUID(), (who, q) -> Prompt.Answer.pick(List.of(q.options().getLast().id(), 5)));
        try {
            assertEquals(Prompt.Answer.pick(List.of(9, 5)), ask(p, PICK_TWO).getNow(null));
            // An auto-answered question never reaches the screen.
            assertEquals(List.of(), sent(p, DuelPayloads.Ask.class));
        } finally {
            PromptService.AUTO_ANSWER.remove(p.getUUID());
        }
    }

    @Test
    void typedTextGetsAtMostTwelveSuggestionsAndOnlyForItsOwnQuestion() {
        ServerPlayer p = withScreen();
        Prompt name = new Prompt(Prompt.Kind.TEXT, "Name a card", List.of(), 0, 0, EnumSet.of(Prompt.Button.CONFIRM))
                .withSuggestions(typed -> IntStream.range(0, 20).mapToObj(i -> typed + i).toList());
        ask(p, name);
        int serial = sent(p, DuelPayloads.Ask.class).getLast().serial();
        // A suggestion request naming another question's serial gets no reply.
        PromptService.onSuggest(p, new DuelPayloads.Suggest(serial + 1, "Gob"));
        assertEquals(List.of(), sent(p, DuelPayloads.Suggestions.class));
        PromptService.onSuggest(p, new DuelPayloads.Suggest(serial, "Gob"));
        DuelPayloads.Suggestions s = sent(p, DuelPayloads.Suggestions.class).getLast();
        assertEquals(12, s.names().size());
        // The reply is cut to the first twelve in order, Gob0 through Gob11.
        assertEquals("Gob11", s.names().getLast());
    }
}
