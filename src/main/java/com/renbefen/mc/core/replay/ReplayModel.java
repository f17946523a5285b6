/*
 * Rebuilds the visible state of a recorded duel by folding ReplayLog events, in order, into
 * mutable public fields. at replays a prefix of the event list on a fresh model, and apply
 * dispatches on each event's "t" key to update the battlefield, life totals, commanders, combat
 * assignments, turn and phase, the rolling log and the result. Most events patch one card or field
 * in place while board replaces the whole battlefield, so each state depends on every earlier
 * event having been applied.
 */
package com.renbefen.mc.core.replay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Replay state reconstruction: events folded in order produce the board at
 * any step.
 */
public final class ReplayModel {
    /** Lines kept in the rolling event log. */
    public static final int LOG_LINES = 4;

    public static final class Card {
        public final int id;
        public String name = "", art = "";
        public int seat;
        public boolean tapped, land, creature, token;
        /**
         * Integer.MIN_VALUE marks power and toughness not yet received from a stats event, and -1
         * marks no attachment.
         */
        public int attachedTo = -1, power = Integer.MIN_VALUE, toughness = Integer.MIN_VALUE;
        /**
         * -1 means no loyalty, matching the builder, which writes loyalty only when it is 0 or
         * more.
         */
        public int loyalty = -1;
        public Map<String, Integer> counters = Map.of();

        Card(int id) {
            this.id = id;
        }
    }

    /** Battlefield cards in insertion order. */
    public final Map<Integer, Card> battlefield = new LinkedHashMap<>();
    /**
     * Seat => latest life total; seats without a life event are absent.
     */
    public final Map<Integer, Integer> life = new HashMap<>();
    /** Seat => commander names. */
    public final Map<Integer, List<String>> commanders = new HashMap<>();
    /** Live combat assignments: attacker ids and attacker => blocker ids. */
    public final Set<Integer> attackers = new HashSet<>();
    public final Map<Integer, List<Integer>> blocks = new HashMap<>();
    public final List<String> log = new ArrayList<>();
    public int turn, activeSeat;
    public String phase = "";
    /** null while the duel is running; the winner's seat at the end event. */
    public Integer winner;
    /** The most recent "played" event's card name. */
    public String lastPlayed = "";

    /** The state after the first {@code step} events. */
    public static ReplayModel at(List<JsonObject> events, int step) {
        ReplayModel m = new ReplayModel();
        // step is bounded by the list size, and a zero or negative step applies nothing; each call
        // rebuilds from scratch, so stepping backwards costs a full replay of the prefix.
        for (int i = 0; i < Math.min(step, events.size()); i++) {
            m.apply(events.get(i));
        }
        return m;
    }

    public void apply(JsonObject e) {
        switch (str(e, "t")) {
            case "move" -> {
                int id = num(e, "id");
                if (str(e, "to").equals("BATTLEFIELD")) {
                    // A card entering again is reused and re-dressed, which resets its name, art,
                    // seat and flags from the event while keeping stats, counters and attachment.
                    Card c = battlefield.computeIfAbsent(id, Card::new);
                    dress(c, e);
                } else {
                    // Leaving for any other zone drops the card together with its stats.
                    battlefield.remove(id);
                }
            }
            case "tap" -> {
                Card c = battlefield.get(num(e, "id"));
                // Events for cards not on the reconstructed battlefield are ignored.
                if (c != null) c.tapped = e.get("tapped").getAsBoolean();
            }
            case "attach" -> {
                Card c = battlefield.get(num(e, "id"));
                if (c != null) c.attachedTo = num(e, "to");
            }
            case "life" -> life.put(num(e, "seat"), num(e, "life"));
            case "turn" -> {
                turn = num(e, "turn");
                activeSeat = num(e, "seat");
            }
            case "phase" -> {
                activeSeat = num(e, "seat");
                phase = str(e, "phase");
            }
            case "board" -> {
                // The snapshot replaces everything: unlisted cards disappear, and listed ones
                // start fresh, losing stats and counters from earlier events.
                battlefield.clear();
                for (JsonElement el : e.getAsJsonArray("cards")) {
                    JsonObject o = el.getAsJsonObject();
                    Card c = new Card(num(o, "id"));
                    dress(c, o);
                    if (o.has("attached")) c.attachedTo = num(o, "attached");
                    battlefield.put(c.id, c);
                }
            }
            case "stats" -> {
                Card c = battlefield.get(num(e, "id"));
                if (c == null) return;
                if (e.has("power")) {
                    c.power = num(e, "power");
                    c.toughness = num(e, "toughness");
                }
                if (e.has("loyalty")) c.loyalty = num(e, "loyalty");
                // Counters are replaced rather than merged, so a stats event without counters
                // clears them.
                Map<String, Integer> counters = new LinkedHashMap<>();
                if (e.has("counters")) {
                    e.getAsJsonObject("counters").entrySet()
                            .forEach(k -> counters.put(k.getKey(), k.getValue().getAsInt()));
                }
                c.counters = counters;
            }
            case "combat" -> {
                // Each combat event replaces the previous assignments rather than adding to them.
                attackers.clear();
                blocks.clear();
                e.getAsJsonArray("attackers").forEach(a -> attackers.add(a.getAsInt()));
                e.getAsJsonObject("blocks").entrySet().forEach(b -> {
                    List<Integer> list = new ArrayList<>();
                    b.getValue().getAsJsonArray().forEach(x -> list.add(x.getAsInt()));
                    blocks.put(Integer.parseInt(b.getKey()), list);
                });
            }
            case "combat_end" -> {
                attackers.clear();
                blocks.clear();
            }
            case "command" -> {
                List<String> names = new ArrayList<>();
                e.getAsJsonArray("cards").forEach(c -> names.add(str(c.getAsJsonObject(), "name")));
                commanders.put(num(e, "seat"), names);
            }
            case "played" -> lastPlayed = str(e, "name");
            case "log" -> {
                log.add(str(e, "text"));
                // Only the newest LOG_LINES entries are kept: the fifth line pushes out the first.
                if (log.size() > LOG_LINES) log.removeFirst();
            }
            // A missing winner key reads as 0 through num.
            case "end" -> winner = num(e, "winner");
            default -> { } // other event types don't change the model
        }
    }

    private static void dress(Card c, JsonObject o) {
        c.name = str(o, "name");
        c.art = str(o, "art");
        c.seat = num(o, "seat");
        c.tapped = o.has("tapped") && o.get("tapped").getAsBoolean();
        c.land = o.has("land") && o.get("land").getAsBoolean();
        c.creature = o.has("creature") && o.get("creature").getAsBoolean();
        c.token = o.has("token") && o.get("token").getAsBoolean();
    }

    private static String str(JsonObject o, String key) {
        // Missing or JSON-null keys read as an empty string here and as 0 in num, so incomplete
        // events fall back to defaults instead of throwing; a value of the wrong kind still throws
        // from Gson.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }
}
