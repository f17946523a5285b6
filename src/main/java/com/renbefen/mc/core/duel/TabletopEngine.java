package com.renbefen.mc.core.duel;

import java.util.Optional;

/**
 * The engine that needs no rules engine: the players play with real card items on the table,
 * and the game ends when one declares the winner, one concedes, or the duel is stopped.
 */
public final class TabletopEngine implements DuelEngine {

    @Override
    public String id() {
        return "tabletop";
    }

    @Override
    public Availability availability() {
        return Availability.OK;
    }

    @Override
    public DuelSession start(Setup setup, Listener listener) {
        Session s = new Session(setup, listener);
        for (int i = 0; i < setup.seats().size(); i++) listener.life(i, setup.format().startingLife());
        listener.log("The table is set: play your cards by hand, then declare the winner.");
        return s;
    }

    /** A table game: it only waits for its end. */
    static final class Session implements DuelSession {
        private final Setup setup;
        private final Listener listener;
        private Result result;

        Session(Setup setup, Listener listener) {
            this.setup = setup;
            this.listener = listener;
        }

        @Override
        public void tick() {
        }

        @Override
        public void concede(int seat) {
            // In a duel the other seat wins; a bigger table ends in a draw.
            int seats = setup.seats().size();
            end(new Result(seats == 2 ? 1 - seat : Result.DRAW, setup.seats().get(seat).name() + " conceded", 0));
        }

        @Override
        public void stop() {
            end(new Result(Result.DRAW, "stopped", 0));
        }

        @Override
        public boolean declareWinner(int seat) {
            if (seat < 0 || seat >= setup.seats().size()) return false;
            return end(new Result(seat, "declared", 0));
        }

        @Override
        public synchronized Optional<Result> result() {
            return Optional.ofNullable(result);
        }

        /** The first result stands; returns whether this one ended the game. */
        private boolean end(Result r) {
            synchronized (this) {
                if (result != null) return false;
                result = r;
            }
            listener.finished(r);
            return true;
        }
    }
}
