package com.renbefen.mc.core.duel;

import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.npc.Bracket;

import java.util.List;
import java.util.Optional;

/** Who sits at a table and in which format: the check made before a game is set up. */
public record TableSession(GameFormat format, Mode mode, List<Seat> seats) {

    /** The most seats a commander pod or a watched game holds. */
    public static final int POD_SEATS = 4;

    /** A one-on-one duel, a commander pod, or a game of mages watched by a player. */
    public enum Mode { DUEL, COMMANDER_POD, WATCH }

    /** Who plays a seat; mirrors {@link DuelEngine.SeatKind}. */
    public enum Role { HUMAN, AI }

    /** One seat; mirrors {@link DuelEngine.Seat}. */
    public record Seat(String name, Role role, DeckList deck, Optional<Bracket.Skill> skill) {}

    public TableSession {
        seats = List.copyOf(seats);
    }

    /** Whether the table can start: two seats for a duel, two to four commander seats for a pod, and mages alone when watched. */
    public boolean valid() {
        int n = seats.size();
        return switch (mode) {
            case DUEL -> n == 2;
            case COMMANDER_POD -> format.commandZone().isPresent() && n >= 2 && n <= POD_SEATS;
            case WATCH -> n >= 2 && n <= POD_SEATS && seats.stream().allMatch(s -> s.role() == Role.AI);
        };
    }

    /** A mage duel: one player against one mage. */
    public boolean validNpcDuel() {
        return mode == Mode.DUEL && valid()
                && seats.stream().filter(s -> s.role() == Role.HUMAN).count() == 1
                && seats.stream().filter(s -> s.role() == Role.AI).count() == 1;
    }
}
