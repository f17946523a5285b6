package com.renbefen.mc.core.duel;

import java.util.Optional;

/** A running duel, as {@link DuelEngine#start} hands it back. */
public interface DuelSession {

    /** Called on the server thread every tick while the duel runs. */
    void tick();

    /** The seat gives up; the game ends through the listener. */
    void concede(int seat);

    /** Ends the duel now; the first result stands. */
    void stop();

    /** The result once the game is over; empty while it runs. */
    Optional<DuelEngine.Result> result();

    /** Declares the winner by hand; false when this kind of session does not take it. */
    default boolean declareWinner(int seat) {
        return false;
    }
}
