package com.renbefen.mc.core.deck;

import java.time.LocalDate;
import java.util.Optional;

/** Read-only view of the released-sets registry used to waive legality of unreleased cards. */
public interface SetCatalog {

    /**
     * NONE is never ready, so nothing is waived. Without this, its empty find would count as an
     * unknown set and waive every unreleased card.
     */
    SetCatalog NONE = new SetCatalog() {
        @Override public boolean ready() { return false; }
        @Override public Optional<Facts> find(String setCode) { return Optional.empty(); }
    };

    /** Whether a registry is installed. */
    boolean ready();

    /** Facts for the set, or empty when the code is unknown. */
    Optional<Facts> find(String setCode);

    /** When the set came out, and whether it is a joke set (never waived). */
    record Facts(LocalDate released, boolean joke) {}
}
