/*
 * Builds per-set card lists from Forge's edition data for callers that browse a set by its
 * Scryfall code. of lower-cases the code and caches each result, empty ones included. The first
 * call for a code runs read, which holds the card database lock while it resolves the edition
 * through edition. It then sorts the entries and keeps the first printing of each name.
 */
package com.renbefen.mc.engine.forge;

import forge.StaticData;
import forge.card.CardEdition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Read-only card lists for set browsing, built from Forge's own {@link CardEdition} data.
 *
 * <p>A name with several printings in a set keeps its first one in set order, so a list never
 * holds two cards with the same name.
 */
public final class ForgeSets {

    private ForgeSets() {}

    /** One card: {@code number} is its collector number ({@code ""} when missing). */
    public record Entry(String number, String name) {}

    /**
     * A set's card list. {@code cards} holds set order; {@link #names()} is the same cards as a
     * lookup set of names.
     */
    public record SetList(String code, String name, List<Entry> cards) {
        /**
         * The set is rebuilt from cards on every call, so a caller testing many names should keep
         * the returned set rather than call this each time.
         */
        public Set<String> names() {
            Set<String> out = new HashSet<>();
            for (Entry e : cards) {
                out.add(e.name());
            }
            return out;
        }
    }

    /** The cards of {@code code} (Scryfall's set code), in set order - {@link Optional#empty} when unknown. */
    public static Optional<SetList> of(String code) {
        // Blank codes and calls made before Forge's data is ready return empty without touching
        // the cache, so a call after loading can still succeed.
        if (code == null || code.isBlank() || !ForgeBoosters.ready()) {
            return Optional.empty();
        }
        // Lower-casing makes "M21" and "m21" share one entry. A miss is cached as Optional.empty
        // and is never retried.
        return CACHE.computeIfAbsent(code.toLowerCase(Locale.ROOT), ForgeSets::read);
    }

    /** Lists by lower-case set code, including misses. */
    private static final Map<String, Optional<SetList>> CACHE = new ConcurrentHashMap<>();

    private static Optional<SetList> read(String code) {
        // The finally block releases the lock on every path, including the early empty returns and
        // a caught exception.
        ForgeRuntime.CARD_DB.lock();
        try {
            CardEdition ed = edition(code);
            if (ed == null || ed.getCards() == null) {
                return Optional.empty();
            }
            List<CardEdition.EditionEntry> entries = new ArrayList<>(ed.getCards());
            // Sorting a copy leaves Forge's own collection untouched. The entries' natural order
            // is the set order that putIfAbsent depends on.
            Collections.sort(entries);
            Map<String, Entry> byName = new LinkedHashMap<>();
            for (CardEdition.EditionEntry e : entries) {
                if (e.name() != null && !e.name().isBlank()) {
                    // Example: entries A#1, B#2 and A#300 give A#1 and B#2, because putIfAbsent
                    // keeps the first entry seen for a name.
                    byName.putIfAbsent(e.name(), new Entry(e.collectorNumber() == null ? "" : e.collectorNumber(), e.name()));
                }
            }
            if (byName.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new SetList(code, ed.getName(), List.copyOf(byName.values())));
        } catch (RuntimeException e) {
            return Optional.empty();
        } finally {
            ForgeRuntime.CARD_DB.unlock();
        }
    }

    /**
     * The Forge edition for a Scryfall set code. {@link CardEdition.Collection#get} takes Forge's
     * own (upper-case) code, so try that first; fall back to a scan for a set Forge keys
     * differently from Scryfall.
     */
    static CardEdition edition(String code) {
        CardEdition.Collection editions = StaticData.instance().getEditions();
        CardEdition ed = editions.get(code.toUpperCase(Locale.ROOT));
        // The direct hit counts only when its Scryfall code matches too, because an upper-cased
        // Scryfall code may be another set's Forge code.
        if (ed != null && code.equalsIgnoreCase(ed.getScryfallCode())) {
            return ed;
        }
        for (CardEdition e : editions) {
            if (code.equalsIgnoreCase(e.getScryfallCode())) {
                return e;
            }
        }
        // With no Scryfall match anywhere, the upper-case lookup is returned as is, and it may be
        // null.
        return ed;
    }
}
