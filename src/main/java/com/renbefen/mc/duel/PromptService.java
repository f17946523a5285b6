/*
 * Routes engine questions to players and carries their answers back to the engine. ask registers a
 * Pending under the player's UUID with a fresh serial, then shows it either as an Ask packet or as
 * a chest menu. onAnswer, onSuggest and reopen look that entry up again when packets or commands
 * arrive, and act only while its future is still open. Completing the future, by any path, removes
 * the entry and tells a client with the duel screen to close it. A player holds at most one entry,
 * because a new ask replaces the old one in the map.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.net.DuelPayloads;
import com.renbefen.mc.net.RenbefenNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PromptService {

    /** One player's open question; {@code serial} pairs it with the answer sent back. */
    record Pending(int serial, Prompt prompt, CompletableFuture<Prompt.Answer> future,
                   Function<DuelEngine.CardRef, ItemStack> icons) {}

    /** The open question of each player. */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    /**
     * Shared by all players, so every ask gets a distinct serial; that is what lets onAnswer tell
     * an answer to a replaced question from an answer to the live one.
     */
    private static final AtomicInteger SERIAL = new AtomicInteger();

    /** Players whose questions are answered by rule instead of being asked. */
    public static final Map<UUID, BiFunction<ServerPlayer, Prompt, Prompt.Answer>> AUTO_ANSWER = new ConcurrentHashMap<>();

    private PromptService() {}

    /**
     * Ask a player; the returned future completes with the answer.
     * Runs on the server thread; an absent player takes {@link Prompt#defaultAnswer},
     * a player in {@link #AUTO_ANSWER} is answered by that rule.
     */
    static CompletableFuture<Prompt.Answer> ask(
            MinecraftServer server, UUID playerId, Prompt prompt,
            Function<DuelEngine.CardRef, ItemStack> icons) {

        CompletableFuture<Prompt.Answer> result = new CompletableFuture<>();
        // Everything below runs inside server.execute, so the player list and PENDING are touched
        // on the server thread; the caller gets the future back at once and it completes later.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                result.complete(Prompt.defaultAnswer(prompt));
                return;
            }
            var auto = AUTO_ANSWER.get(playerId);
            if (auto != null) {
                // An auto-answered player gets no screen and no PENDING entry, so onAnswer finds
                // nothing for them and sends back a Close.
                result.complete(auto.apply(player, prompt));
                return;
            }

            var pending = new Pending(SERIAL.incrementAndGet(), prompt, result, icons);
            // put overwrites any earlier question of the same player; from here on, a packet
            // carrying the earlier serial counts as stale.
            PENDING.put(playerId, pending);
            // This handler is registered before show and also runs on cancellation. remove(key,
            // value) drops only this very entry, so a newer question that already replaced it
            // survives.
            result.whenComplete((a, ex) -> {
                PENDING.remove(playerId, pending);
                // Once the question is settled, take down the screen showing it.
                ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                if (p != null && RenbefenNetwork.hasDuelScreen(p)) {
                    // The Close is queued through server.execute because answer or cancel may
                    // complete the future from another thread; it carries this question's serial.
                    server.execute(() ->
                            PacketDistributor.sendToPlayer(p, new DuelPayloads.Close(pending.serial())));
                }
            });
            // The screen opens last, after the entry and its handler exist, so an answer arriving
            // right away finds them.
            show(player, pending);
        });
        return result;
    }

    /**
     * The in-game screen when the client has it, otherwise a chest menu.
     */
    private static void show(ServerPlayer player, Pending pending) {
        // Checked on every show, so a re-show follows the client's current capability.
        if (RenbefenNetwork.hasDuelScreen(player)) {
            PacketDistributor.sendToPlayer(player, payload(pending));
        } else {
            ChoiceMenu.open(player, pending);
        }
    }

    /**
     * Enums travel as ordinals, so the receiving side must share the declaration order of
     * Prompt.Kind and Prompt.Button; onAnswer relies on the same order when it maps the button
     * back.
     */
    static DuelPayloads.Ask payload(Pending pending) {
        var prompt = pending.prompt();

        List<DuelPayloads.OptionShown> options = new ArrayList<>();
        for (Prompt.Option o : prompt.options()) {
            // An option without a card gets a placeholder card with id -1, an empty name and an
            // empty icon.
            DuelPayloads.CardShown card = o.card()
                    .map(c -> shown(c, pending.icons()))
                    .orElse(new DuelPayloads.CardShown(-1, "", ItemStack.EMPTY));
            options.add(new DuelPayloads.OptionShown(o.id(), o.label(), o.detail(), card));
        }
        List<DuelPayloads.CardShown> hand = new ArrayList<>();
        List<DuelPayloads.CardShown> command = new ArrayList<>();
        for (DuelEngine.CardRef c : prompt.context().hand()) hand.add(shown(c, pending.icons()));
        for (DuelEngine.CardRef c : prompt.context().command()) command.add(shown(c, pending.icons()));
        List<DuelPayloads.PileShown> piles = new ArrayList<>();
        for (Prompt.Pile pile : prompt.context().piles()) {
            List<DuelPayloads.CardShown> shown = new ArrayList<>();
            for (DuelEngine.CardRef c : pile.cards()) shown.add(shown(c, pending.icons()));
            piles.add(new DuelPayloads.PileShown(pile.name(), shown));
        }
        List<Integer> buttons = new ArrayList<>();
        // Ordinals come out in enum order whatever the order of prompt.buttons(): buttons with
        // ordinals 2 and 0 are sent as [0, 2].
        for (var b : Prompt.Button.values()) if (prompt.buttons().contains(b)) buttons.add(b.ordinal());

        return new DuelPayloads.Ask(pending.serial(), prompt.kind().ordinal(), prompt.title(),
                prompt.context().status(), prompt.min(), prompt.max(), buttons,
                options, hand, command, piles);
    }

    /**
     * The icons function may throw or return null; either way the card is sent with an empty icon,
     * and a real stack is sent as a copy of count 1.
     */
    private static DuelPayloads.CardShown shown(DuelEngine.CardRef c,
                                                Function<DuelEngine.CardRef, ItemStack> icons) {
        ItemStack icon;
        try {
            icon = icons.apply(c);
        } catch (RuntimeException e) {
            icon = ItemStack.EMPTY; // a missing icon never sinks the duel
        }
        return new DuelPayloads.CardShown(c.id(), c.name(),
                icon == null ? ItemStack.EMPTY : icon.copyWithCount(1), c.text());
    }

    // ------------------------------------------------------------------ answers

    public static void onAnswer(ServerPlayer player, DuelPayloads.Answer payload) {
        // The checks run in order: no live question, then a wrong serial, then a bad button index,
        // then a choice the prompt rejects; only an answer that passes all four completes the
        // future.
        var pending = PENDING.get(player.getUUID());
        if (pending == null || pending.future().isDone()) {
            // A question the engine already moved past: release the stale screen.
            PacketDistributor.sendToPlayer(player, new DuelPayloads.Close(payload.serial()));
            return;
        }
        if (pending.serial() != payload.serial()) {
            show(player, pending); // they answered an earlier question; re-show the live one
            return;
        }
        // An out-of-range button is dropped without a reply, and the question stays open.
        if (payload.button() < 0 || payload.button() >= Prompt.Button.values().length) return;

        // The button int is turned back into a Prompt.Button by ordinal, and the chosen ids are
        // copied into an immutable list before the prompt checks them.
        var answer = new Prompt.Answer(Prompt.Button.values()[payload.button()],
                List.copyOf(payload.chosen()), payload.text());
        if (!pending.prompt().accepts(answer)) {
            // An answer the prompt doesn't accept asks again rather than corrupting the choice.
            player.sendSystemMessage(
                    Component.translatable("renbefen.prompt.illegal").withStyle(ChatFormatting.RED));
            show(player, pending);
            return;
        }
        // Completing here fires the handler set up in ask, which removes the entry and sends the
        // Close.
        pending.future().complete(answer);
    }

    /**
     * Sends up to 12 suggestions for the typed text of an open text question
     * that has a suggester.
     */
    public static void onSuggest(ServerPlayer player, DuelPayloads.Suggest payload) {
        var pending = PENDING.get(player.getUUID());
        // Suggestions for a settled or replaced question are ignored without a reply.
        if (pending == null || pending.future().isDone() || pending.serial() != payload.serial()) return;

        var suggest = pending.prompt().suggest();
        if (pending.prompt().kind() != Prompt.Kind.TEXT || suggest == null) return;

        List<String> matches;
        try {
            matches = suggest.apply(payload.text());
        } catch (RuntimeException e) {
            return; // a suggestion list never sinks the duel
        }

        PacketDistributor.sendToPlayer(player, new DuelPayloads.Suggestions(
                payload.serial(), payload.text(), List.copyOf(matches.subList(0, Math.min(matches.size(), 12)))));
    }

    /** Re-show an open question (after the player closed the screen). */
    public static boolean reopen(ServerPlayer player) {
        var pending = PENDING.get(player.getUUID());
        // false means there was no open question to show.
        if (pending == null || pending.future().isDone()) return false;
        show(player, pending);
        return true;
    }

    // ------------------------------------------------------------------ to the binding

    /** Settle an open question with the given answer. */
    static void answer(ServerPlayer player, Pending pending, Prompt.Answer answer) {
        // Unlike onAnswer, this skips prompt.accepts and the serial check; if the future is
        // already settled, complete has no effect.
        pending.future().complete(answer);
    }

    /** Drop and cancel the player's open question. */
    static void cancel(UUID playerId) {
        // The entry is removed first; cancel then completes the future exceptionally, so ask's
        // handler still sends the Close, and its own remove finds nothing. On a CompletableFuture
        // the interrupt flag has no effect.
        var pending = PENDING.remove(playerId);
        if (pending != null) pending.future().cancel(true);
    }

    /** Chat line offering to show an open question again. */
    static void remind(ServerPlayer player) {
        // Sends the clickable line without checking whether any question is open.
        player.sendSystemMessage(Component.translatable("renbefen.prompt.reopen")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand("/renbefen duel act"))));
    }
}
