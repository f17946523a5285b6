/*
 * Decorates another DuelEngine.Listener. Each board callback is appended to a ReplayLog and then
 * forwarded unchanged, while tell and ask are only forwarded, so private messages, questions and
 * answers never enter the replay. The recorder keeps the last life per seat alongside the log, and
 * finished hands the collected events to ReplayVault.save on the server thread.
 */
package com.renbefen.mc.duel;

import com.google.gson.JsonObject;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.duel.DuelLog;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.core.replay.ReplayLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

/**
 * Sits between the engine and the listener of a player's duel, so the game
 * itself never knows there is a recording. The table's events are kept; at
 * the end the log is filed with the duel's facts, and the file is written on
 * the server thread.
 */
final class ReplayRecorder implements DuelEngine.Listener {

    private final DuelEngine.Listener inner;
    private final MinecraftServer server;
    private final DuelManager.ActiveDuel duel;
    private final ReplayVault.Facts facts;
    /**
     * Collects events in callback order; finished reads it once.
     */
    private final ReplayLog log = new ReplayLog();
    /** Latest life total per seat — decides whether the game went to the wire. */
    private final Map<Integer, Integer> life = new HashMap<>();

    ReplayRecorder(DuelEngine.Listener inner, MinecraftServer server,
                   DuelManager.ActiveDuel duel, ReplayVault.Facts facts) {
        this.inner = inner;
        this.server = server;
        this.duel = duel;
        this.facts = facts;
    }

    // ----------------------------------------------------- DuelEngine.Listener

    @Override public void log(String line) {
        // The event is recorded before it is forwarded, so it stays in the log even if the inner
        // listener throws.
        log.add(ReplayLog.log(line));
        inner.log(line);
    }

    @Override public void log(DuelLog line) {
        // Both log overloads, and recorded, keep only the text, so the replay does not tell these
        // three kinds of line apart.
        log.add(ReplayLog.log(line.text()));
        inner.log(line);
    }

    @Override public void recorded(DuelLog line) {
        log.add(ReplayLog.log(line.text()));
        inner.recorded(line);
    }

    @Override public void life(int seat, int life) {
        // Only the latest value per seat is kept; finished reads the winner's entry.
        this.life.put(seat, life);
        log.add(ReplayLog.life(seat, life));
        inner.life(seat, life);
    }

    @Override public void finished(DuelEngine.Result result) {
        log.add(ReplayLog.finished(result));
        // A winner with no life event, or a draw with seat -1, reads as 99, which is above the
        // closeness limit of 5 in ReplayVault.file, so a missing total never marks a game as
        // close.
        int winnerLife = life.getOrDefault(result.winnerSeat(), 99);
        // The file is written on the server thread.
        List<JsonObject> events = log.events();
        // The events and the winner's life are captured as locals before scheduling;
        // inner.finished runs right away and does not wait for the file to be written.
        server.execute(() -> ReplayVault.save(server, duel, facts, events, result, winnerLife));
        inner.finished(result);
    }

    @Override public void moved(DuelEngine.CardRef card, int seat, DuelEngine.Zone from, DuelEngine.Zone to, boolean tapped, boolean land, boolean creature) {
        log.add(ReplayLog.moved(card, seat, from, to, tapped, land, creature));
        inner.moved(card, seat, from, to, tapped, land, creature);
    }

    @Override public void tapped(int id, boolean tapped) {
        log.add(ReplayLog.tapped(id, tapped));
        inner.tapped(id, tapped);
    }

    @Override public void attached(int id, int onto, int onSeat) {
        log.add(ReplayLog.attached(id, onto, onSeat));
        inner.attached(id, onto, onSeat);
    }

    @Override public void turn(int turn, int active) {
        log.add(ReplayLog.turn(turn, active));
        inner.turn(turn, active);
    }

    @Override public void phase(int active, String phase) {
        log.add(ReplayLog.phase(active, phase));
        inner.phase(active, phase);
    }

    @Override public void board(List<DuelEngine.Permanent> battlefield) {
        log.add(ReplayLog.board(battlefield));
        inner.board(battlefield);
    }

    @Override public void stats(int id, DuelEngine.Stats stats) {
        log.add(ReplayLog.stats(id, stats));
        inner.stats(id, stats);
    }

    @Override public void command(int seat, List<DuelEngine.CardRef> commanders) {
        log.add(ReplayLog.command(seat, commanders));
        inner.command(seat, commanders);
    }

    @Override public void combat(List<Integer> attackers, Map<Integer, List<Integer>> blockers) {
        log.add(ReplayLog.combat(attackers, blockers));
        inner.combat(attackers, blockers);
    }

    @Override public void combatEnded() {
        log.add(ReplayLog.combatEnded());
        inner.combatEnded();
    }

    @Override public void played(int seat, DuelEngine.CardRef card, String kind, String text) {
        // The card, seat and kind are recorded; the text is only forwarded.
        log.add(ReplayLog.played(seat, card, kind));
        inner.played(seat, card, kind, text);
    }

    @Override public void tell(int seat, String text) {
        // Not recorded: what one seat is told stays out of the replay.
        inner.tell(seat, text);
    }

    @Override public CompletableFuture<Prompt.Answer> ask(int seat, Prompt prompt) {
        // Not recorded: neither the question nor its answer appears in the replay.
        return inner.ask(seat, prompt);
    }
}
