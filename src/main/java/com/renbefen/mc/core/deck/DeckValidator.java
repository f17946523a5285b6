package com.renbefen.mc.core.deck;

import com.renbefen.mc.core.format.GameFormat;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Deck construction rules check against a game format. */
public final class DeckValidator {

    private DeckValidator() {
    }

    // NONE never waives anything; a real catalog is installed through catalog(SetCatalog).
    private static volatile SetCatalog catalog = SetCatalog.NONE;

    // Off: banned cards are allowed and restricted cards are not held to one copy.
    private static volatile boolean bans = true;

    /** Switches the ban and restricted lists on or off; every other rule still applies. */
    public static void bans(boolean on) {
        bans = on;
    }

    /** Installs the released-sets registry; {@code null} reverts to NONE (nothing waived). */
    public static void catalog(SetCatalog c) {
        catalog = c == null ? SetCatalog.NONE : c;
    }

    /**
     * A card {@link CardInfo#unreleased() not yet legal anywhere} is waived when
     * a catalog is installed and its set is either unknown to the catalog, or
     * is not a joke set and is released after {@code today}.
     */
    static boolean allowedAsUnreleased(CardInfo c, LocalDate today) {
        // The volatile field is read once so ready() and find() consult the same catalog.
        SetCatalog cat = catalog;
        if (!c.unreleased() || !cat.ready()) return false;
        // An unknown set is waived. A set released exactly today is not waived, because isAfter is
        // strict.
        return cat.find(c.set())
                .map(f -> !f.joke() && f.released().isAfter(today))
                .orElse(true);
    }

    public record Result(GameFormat format, List<String> problems) {
        public boolean legal() {
            return problems.isEmpty();
        }
    }

    public static Result validate(DeckList deck, GameFormat f) {
        List<String> problems = new ArrayList<>();
        // Problems are reported in this order: size, copies, pool, command zone.
        checkSize(deck, f, problems);
        checkCopies(deck, f, problems);
        if (f.hasCardPool()) {
            checkPool(deck, f, problems);
        }
        checkCommandZone(deck, f, problems);
        return new Result(f, List.copyOf(problems));
    }

    private static void checkSize(DeckList deck, GameFormat f, List<String> out) {
        int size = deck.mainCount();
        if (f.commandZone().map(GameFormat.CommandZone::countsTowardDeck).orElse(false)) {
            size += deck.commanderCount();
        }
        if (size < f.minDeck()) {
            out.add("Deck has " + size + " cards; " + f.name() + " needs at least " + f.minDeck() + ".");
        }
        if (f.maxDeck() >= 0 && size > f.maxDeck()) {
            out.add("Deck has " + size + " cards; " + f.name() + " allows at most " + f.maxDeck() + ".");
        }
        // A companion in the sideboard does not count: exempt one card when any is present.
        int side = deck.sideCount()
                - (deck.sideboard().stream().anyMatch(e -> e.card().companion()) ? 1 : 0);
        if (f.sideboardMax() >= 0 && side > f.sideboardMax()) {
            out.add(f.sideboardMax() == 0
                    ? f.name() + " has no sideboard; remove the " + side
                    + " sideboard card(s) (a companion is the one exception)."
                    : "Sideboard has " + side + " cards besides your companion; "
                    + f.name() + " allows " + f.sideboardMax() + ".");
        }
    }

    private static void checkCopies(DeckList deck, GameFormat f, List<String> out) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, CardInfo> sample = new LinkedHashMap<>();
        for (DeckList.Entry e : deck.everything()) {
            // Copies are summed by name across every entry. The first CardInfo seen for a name
            // decides its limits.
            counts.merge(e.card().name(), e.qty(), Integer::sum);
            sample.putIfAbsent(e.card().name(), e.card());
        }
        counts.forEach((name, n) -> {
            CardInfo c = sample.get(name);
            if (c.isBasicLand() || c.copyLimit() < 0) {
                return; // basic lands and any-number cards have no copy limit
            }
            // A card's own limit, such as 7, overrides the format's. A negative format limit means
            // unlimited, which is skipped below.
            int limit = c.copyLimit() > 0 ? c.copyLimit() : f.maxCopies();
            if (bans && f.hasCardPool() && "restricted".equals(c.legality(f.legalityKey()))) {
                // Restricted cards are capped at one copy even in formats with no copy limit.
                limit = Math.min(limit < 0 ? 1 : limit, 1);
            }
            if (limit >= 0 && n > limit) {
                out.add(name + ": " + n + " copies, " + f.name() + " allows " + limit + ".");
            }
        });
    }

    private static void checkPool(DeckList deck, GameFormat f, List<String> out) {
        Set<String> reported = new HashSet<>();
        // An empty string means no commander is exempt by rarity.
        String exemptRarity = f.commandZone().map(GameFormat.CommandZone::commanderRarity).orElse("");
        for (DeckList.Entry e : deck.everything()) {
            CardInfo c = e.card();
            // Commanders of the format's commander rarity are exempt from the pool check.
            if (!exemptRarity.isEmpty() && deck.commanders().contains(e) && exemptRarity.equals(c.rarity())) {
                continue;
            }
            // The current date is taken from the system clock for each entry.
            if (allowedAsUnreleased(c, java.time.LocalDate.now())) {
                continue;
            }
            String legality = c.legality(f.legalityKey());
            // The name is added only once the legality has failed, so each illegal card is
            // reported once. Restricted cards pass here and are capped in checkCopies.
            if (!legality.equals("legal") && !legality.equals("restricted")
                    && (bans || !legality.equals("banned")) && reported.add(c.name())) {
                String s = switch (legality) {
                    case "banned" -> c.name() + " is banned in " + f.name() + ".";
                    case "unknown" -> c.name() + " has no legality data for " + f.name() + " (re-fetch the card).";
                    default -> c.name() + " is not legal in " + f.name() + ".";
                };
                out.add(s);
            }
        }
    }

    private static void checkCommandZone(DeckList deck, GameFormat f, List<String> out) {
        if (f.commandZone().isEmpty()) {
            if (deck.commanderCount() > 0) {
                out.add(f.name() + " has no command zone; move your commander into the deck.");
            }
            return;
        }
        GameFormat.CommandZone cz = f.commandZone().get();
        int n = deck.commanderCount();
        if (n < cz.min() || n > cz.max()) {
            out.add(f.name() + " needs "
                    + (cz.min() == cz.max() ? cz.min() : cz.min() + "-" + cz.max())
                    + " card(s) in the command zone; you have " + n + ".");
        }
        // With no commanders the count error above suffices. Only main-deck cards are checked,
        // against the union of all commanders' colors.
        if (cz.colorIdentity() && n != 0) {
            Set<String> identity = new HashSet<>();
            deck.commanders().forEach(commander -> identity.addAll(commander.card().colorIdentity()));
            Set<String> reported = new HashSet<>();
            for (DeckList.Entry e : deck.main()) {
                // Colorless cards, with an empty identity, always fit.
                if (!identity.containsAll(e.card().colorIdentity()) && reported.add(e.card().name())) {
                    out.add(e.card().name() + " " + e.card().colorIdentity()
                            + " is outside your commander's color identity " + identity + ".");
                }
            }
        }
    }
}
