/*
 * Defines the contract for a duel backend. A caller checks availability, then start hands it a
 * Setup and a Listener and gets a DuelSession back. From then on the engine reports the game by
 * calling the listener, and asks for decisions through ask, whose future carries the seat's
 * Answer. The nested records are the immutable values passed along those calls.
 */
package com.renbefen.mc.core.duel;

import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.npc.Bracket;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public interface DuelEngine {
    String id();

    Availability availability();

    DuelSession start(Setup setup, Listener listener);

    /**
     * ok false with temporary true marks a backend that is still loading, while missing marks a
     * plain absence; OK carries an empty reason.
     */
    record Availability(boolean ok, String reason, boolean temporary) {
        public static final Availability OK = new Availability(true, "", false);
        public static Availability missing(String reason) { return new Availability(false, reason, false); }
        /** Not available yet, but expected to become so -- not a fault. */
        public static Availability loading(String reason) { return new Availability(false, reason, true); }
    }

    enum SeatKind {
        HUMAN, AI
    }

    record Seat(String name, SeatKind kind, DeckList deck, Optional<Bracket.Skill> skill) {
    }

    record Setup(GameFormat format, List<Seat> seats, long seed, long aiDelayMs) {
        public Setup {
            // The seat list is copied unmodifiable, so later edits to the caller's list do not
            // reach the setup, and a null seat is rejected.
            seats = List.copyOf(seats);
        }

        public Setup(GameFormat format, List<Seat> seats, long seed) {
            // Without an explicit delay the AI pause defaults to 0 ms.
            this(format, seats, seed, 0);
        }
    }

    enum Zone {
        LIBRARY, HAND, BATTLEFIELD, GRAVEYARD, EXILE, STACK, COMMAND, OTHER
    }

    /**
     * [text] is the card's rules text, carried on tokens too. [printings] lists the printings
     * known for this card.
     */
    record CardRef(int id, String name, String set, String collectorNumber, boolean token, String text,
                   String typeLine, Set<String> colors, String tokenScript, List<String> printings) {
        /**
         * The printings list is copied unmodifiable, so it must not be null or contain nulls.
         */
        public CardRef { printings = List.copyOf(printings); }

        public CardRef(int id, String name, String set, String collectorNumber, boolean token) {
            // The shorter constructors chain down to the full one, filling in empty text, an empty
            // type line, no colors, an empty token script and no printings.
            this(id, name, set, collectorNumber, token, "");
        }

        public CardRef(int id, String name, String set, String collectorNumber, boolean token, String text) {
            this(id, name, set, collectorNumber, token, text, "", Set.of());
        }

        public CardRef(int id, String name, String set, String collectorNumber, boolean token,
                       String text, String typeLine, Set<String> colors) {
            this(id, name, set, collectorNumber, token, text, typeLine, colors, "", List.of());
        }

        /**
         * Returns a copy with only the rules text replaced, leaving this record unchanged.
         */
        public CardRef withText(String newText) {
            return new CardRef(id, name, set, collectorNumber, token, newText, typeLine, colors,
                    tokenScript, printings);
        }
    }

    record Permanent(CardRef card, int controllerSeat, boolean tapped, boolean land, boolean creature,
                     int attachedToCardId, int attachedToSeat) {
    }

    /**
     * A permanent's current body. [sick] is summoning sickness, [keywords] the keyword abilities
     * it shows, [frontName]/[backName] the names of its faces, and [face] which face is showing.
     */
    record Stats(boolean creature, int power, int toughness, int basePower, int baseToughness,
                 int loyalty, int defense, Map<String, Integer> counters, boolean sick,
                 Set<String> keywords, String frontName, String backName, int face) {
        public Stats(boolean creature, int power, int toughness, int basePower, int baseToughness,
                     int loyalty, int defense, Map<String, Integer> counters) {
            // The shorter constructors default to not sick, no keywords, blank face names and face
            // 0.
            this(creature, power, toughness, basePower, baseToughness, loyalty, defense, counters, false,
                    Set.of());
        }

        public Stats(boolean creature, int power, int toughness, int basePower, int baseToughness,
                     int loyalty, int defense, Map<String, Integer> counters, boolean sick,
                     Set<String> keywords) {
            this(creature, power, toughness, basePower, baseToughness, loyalty, defense, counters, sick,
                    keywords, "", "", 0);
        }
    }

    record Result(int winnerSeat /* -1 for draw */, String reason, int turns) {
        /**
         * A winnerSeat equal to DRAW means no seat won.
         */
        public static final int DRAW = -1;
    }

    /**
     * Only log(String), life and finished must be implemented; every other callback is a no-op by
     * default, so an engine can call them all whatever the listener handles.
     */
    interface Listener {
        void log(String text);

        /**
         * One structured log line: which seat acted and which spans of the text name seats or
         * cards. Defaults to the flat line, so a listener that keeps only text loses nothing.
         */
        default void log(DuelLog line) { log(line.text()); }

        /** A line kept for the record but not shown. */
        default void recorded(DuelLog line) { }
        void life(int seat, int life);
        void finished(Result result);

        default void moved(CardRef card, int controllerSeat, Zone from, Zone to, boolean tapped,
                           boolean land, boolean creature) {
        }

        default void tapped(int cardId, boolean tapped) {
        }

        default void attached(int cardId, int targetCardId, int targetSeat) {
        }

        /** A new turn, and whose it is. */
        default void turn(int turnNumber, int activeSeat) {
        }

        default void phase(int activeSeat, String phase) {
        }

        default void board(List<Permanent> battlefield) {
        }

        /** A permanent's current stats. */
        default void stats(int cardId, Stats stats) {
        }

        /** The commanders of a seat. */
        default void command(int seat, List<CardRef> commanders) {
        }

        default void combat(List<Integer> attackers, Map<Integer, List<Integer>> blocks) {
        }

        default void combatEnded() {
        }

        /**
         * A card put onto the stack for [seat], and [how] -- a spell cast, or an ability
         * activated or triggered. [text] is what it reads, empty when there is nothing to print.
         */
        default void played(int seat, CardRef card, String how, String text) {
        }

        /** A message for one seat alone. */
        default void tell(int seat, String text) {
        }

        default CompletableFuture<Prompt.Answer> ask(int seat, Prompt prompt) {
            // The default answers at once with the prompt's defaultAnswer, so the returned future
            // is already complete.
            return CompletableFuture.completedFuture(Prompt.defaultAnswer(prompt));
        }
    }
}
