/*
 * Holds one format's deckbuilding and life rules as an immutable record, filled by
 * FormatRegistry.parse. Its two helpers derive yes-or-no answers from the raw fields.
 */
package com.renbefen.mc.core.format;

import java.util.List;
import java.util.Optional;

/**
 * A Magic format's deckbuilding rules — pure data (no Minecraft types).
 *
 * <p>{@code legalityKey} names the card-legality key that gates the format's card
 * pool; empty means unbounded. {@code maxDeck == -1} means uncapped.
 * {@code commandZone} is present only for formats with a command zone.
 */
public record GameFormat(
        String id,
        String name,
        List<String> aliases,
        String legalityKey,
        int minDeck,
        int maxDeck,
        int maxCopies,
        int sideboardMax,
        Optional<GameFormat.CommandZone> commandZone,
        int startingLife,
        String lifeFormat,
        boolean lessonsInSideboard) {

    /** Command-zone rules. */
    public record CommandZone(int min, int max, boolean colorIdentity,
                              boolean countsTowardDeck, String commanderRarity) {}

    public boolean singleton() {
        // A format parsed without max_copies gets 4 copies and so is not singleton.
        return maxCopies == 1;
    }

    /** True when cards are gated against a legality key. */
    public boolean hasCardPool() {
        // A null or whitespace-only key means the format checks no card pool.
        return legalityKey != null && !legalityKey.isBlank();
    }
}
