/*
 * Accumulates a duel's events in an append-only, synchronized list and provides static builders
 * that turn engine objects into small JSON records tagged by a "t" key. The engine builds an event
 * with a builder and passes it to add; ReplayModel later folds the snapshot from events() back
 * into a board, so the key names written here must match the ones it reads. Boolean flags are
 * written only when true and optional numbers only when meaningful, so readers treat a missing key
 * as false or unset.
 */
package com.renbefen.mc.core.replay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renbefen.mc.core.duel.DuelEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records a duel as an event stream: one compact JSON object per event.
 * The board at any point is reconstructed by applying events in order.
 *
 * <p>Access to an instance's events is synchronized.
 */
public final class ReplayLog {
    /**
     * Reached only through the synchronized methods and never handed out directly, so the
     * instance's monitor guards every access.
     */
    private final List<JsonObject> events = new ArrayList<>();

    public synchronized void add(JsonObject event) {
        events.add(event);
    }

    /** Immutable snapshot of the events so far. */
    public synchronized List<JsonObject> events() {
        // The copy lets callers iterate or replay while other threads keep adding events.
        return List.copyOf(events);
    }

    public synchronized int size() {
        return events.size();
    }

    // ---- event builders ----

    public static JsonObject moved(DuelEngine.CardRef card, int seat,
                                   DuelEngine.Zone from, DuelEngine.Zone to,
                                   boolean tapped, boolean land, boolean creature) {
        // Zones are written by name, and ReplayModel keeps a card only when "to" is exactly
        // BATTLEFIELD; any other destination removes it from the reconstructed board.
        JsonObject o = event("move");
        card(o, card);
        o.addProperty("seat", seat);
        o.addProperty("from", from.name());
        o.addProperty("to", to.name());
        // Flags appear only when true, which keeps events small; the reader treats absence as
        // false.
        if (tapped) o.addProperty("tapped", true);
        if (land) o.addProperty("land", true);
        if (creature) o.addProperty("creature", true);
        return o;
    }

    /** Tap state only. */
    public static JsonObject tapped(int cardId, boolean tapped) {
        JsonObject o = event("tap");
        o.addProperty("id", cardId);
        // Unlike the flags on move, tap state is always written, because an untap must be recorded
        // as false.
        o.addProperty("tapped", tapped);
        return o;
    }

    /** Attachment only (no zone change). */
    public static JsonObject attached(int cardId, int targetCardId, int targetSeat) {
        JsonObject o = event("attach");
        o.addProperty("id", cardId);
        // Here "to" holds a card id, whereas in move events it holds a zone name.
        o.addProperty("to", targetCardId);
        o.addProperty("seat", targetSeat);
        return o;
    }

    public static JsonObject life(int seat, int life) {
        JsonObject o = event("life");
        o.addProperty("seat", seat);
        o.addProperty("life", life);
        return o;
    }

    public static JsonObject turn(int turn, int seat) {
        JsonObject o = event("turn");
        o.addProperty("turn", turn);
        o.addProperty("seat", seat);
        return o;
    }

    public static JsonObject phase(int seat, String phase) {
        JsonObject o = event("phase");
        o.addProperty("seat", seat);
        o.addProperty("phase", phase);
        return o;
    }

    /** Full battlefield snapshot (replaces the reconstructed board). */
    public static JsonObject board(List<DuelEngine.Permanent> permanents) {
        JsonObject o = event("board");
        JsonArray a = new JsonArray();
        for (DuelEngine.Permanent p : permanents) {
            JsonObject c = new JsonObject();
            card(c, p.card());
            c.addProperty("seat", p.controllerSeat());
            if (p.tapped()) c.addProperty("tapped", true);
            if (p.land()) c.addProperty("land", true);
            if (p.creature()) c.addProperty("creature", true);
            // A negative id means unattached and is omitted; the reader restores attachment from
            // this key separately, because its shared card-dressing step does not read it.
            if (p.attachedToCardId() >= 0) c.addProperty("attached", p.attachedToCardId());
            a.add(c);
        }
        o.add("cards", a);
        return o;
    }

    /** Live stats refresh for one card (creatures only carry power/toughness). */
    public static JsonObject stats(int cardId, DuelEngine.Stats s) {
        JsonObject o = event("stats");
        o.addProperty("id", cardId);
        // Non-creatures get no power or toughness keys, so the reader keeps its earlier values,
        // initially Integer.MIN_VALUE.
        if (s.creature()) {
            o.addProperty("power", s.power());
            o.addProperty("toughness", s.toughness());
        }
        if (s.loyalty() >= 0) o.addProperty("loyalty", s.loyalty());
        // Counters are omitted when null or empty, and ReplayModel then resets the card's counters
        // to an empty map, so such a stats event still clears counters shown earlier.
        if (s.counters() != null && !s.counters().isEmpty()) {
            JsonObject counters = new JsonObject();
            s.counters().forEach(counters::addProperty);
            o.add("counters", counters);
        }
        return o;
    }

    public static JsonObject combat(List<Integer> attackers, Map<Integer, List<Integer>> blocks) {
        JsonObject o = event("combat");
        JsonArray a = new JsonArray();
        attackers.forEach(a::add);
        o.add("attackers", a);
        JsonObject b = new JsonObject();
        blocks.forEach((attacker, blockers) -> {
            JsonArray list = new JsonArray();
            blockers.forEach(list::add);
            // JSON object keys must be strings, so attacker ids are stringified here and parsed
            // back with Integer.parseInt by ReplayModel.
            b.add(String.valueOf(attacker), list);
        });
        o.add("blocks", b);
        return o;
    }

    public static JsonObject combatEnded() {
        return event("combat_end");
    }

    public static JsonObject command(int seat, List<DuelEngine.CardRef> commanders) {
        JsonObject o = event("command");
        o.addProperty("seat", seat);
        JsonArray a = new JsonArray();
        for (DuelEngine.CardRef c : commanders) {
            JsonObject j = new JsonObject();
            card(j, c);
            a.add(j);
        }
        o.add("cards", a);
        return o;
    }

    /** A card played by a seat, and how it was played. */
    public static JsonObject played(int seat, DuelEngine.CardRef card, String how) {
        JsonObject o = event("played");
        o.addProperty("seat", seat);
        o.addProperty("how", how);
        card(o, card);
        return o;
    }

    public static JsonObject log(String line) {
        JsonObject o = event("log");
        o.addProperty("text", line);
        return o;
    }

    public static JsonObject finished(DuelEngine.Result result) {
        JsonObject o = event("end");
        o.addProperty("winner", result.winnerSeat());
        // A null reason is written as an empty string so the key is always present.
        o.addProperty("reason", result.reason() == null ? "" : result.reason());
        o.addProperty("turns", result.turns());
        return o;
    }

    // ---- internals ----

    private static JsonObject event(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        return o;
    }

    /** Identity fields shared by every card reference. */
    private static void card(JsonObject o, DuelEngine.CardRef c) {
        o.addProperty("id", c.id());
        o.addProperty("name", c.name());
        // Tokens with printings use their first printing as art; other cards join the lower-cased
        // set and the collector number with a slash, so set ABC and number 12 give abc/12; without
        // a usable set or number the art key is omitted.
        String art = c.token() && !c.printings().isEmpty()
                ? c.printings().getFirst()
                : (c.set() == null || c.set().isBlank() || c.collectorNumber() == null) ? ""
                : c.set().toLowerCase() + "/" + c.collectorNumber();
        if (!art.isEmpty()) o.addProperty("art", art);
        if (c.token()) o.addProperty("token", true);
    }
}
