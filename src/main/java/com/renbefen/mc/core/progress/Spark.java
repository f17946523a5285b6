/*
 * Tracks per-deck progress as an immutable value: each won duel adds one attunement to every color
 * in the deck's identity and counts a win, and neither win nor attune ever clears ignition once
 * set. colorsOf derives the color set that win expects, primary and blessing read the affinity map
 * back out, and leaderFor turns a color into a randomly chosen leader card. lifesteal is a
 * standalone clamp calculation that shares no state with the meter.
 */
package com.renbefen.mc.core.progress;

import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.DeckList;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

/**
 * The Spark meter: per-deck growth where each win attunes the deck's color
 * identity, and enough wins (or a win against a strong enough opponent)
 * ignite it. All methods return a new record; the affinity map is copied and
 * immutable.
 */
public record Spark(Map<Color, Integer> affinity, int wins, boolean ignited) {
    /** Wins to ignite. */
    public static final int WINS_TO_IGNITE = 3;
    public static final int LEVELS_PER_DUEL = 1;
    /** Opponent bracket at or above which a single win ignites. */
    public static final int STRONG_BRACKET = 3;
    /** Lifesteal: 10% of damage, never below 1, capped at 3. */
    public static final float LIFESTEAL_SHARE = 0.1f;
    public static final float LIFESTEAL_MIN = 1f;
    public static final float LIFESTEAL_MAX = 3f;
    public static final double GREEN_HEALTH = 4;

    /** The five colors the track recognizes. */
    public enum Color {
        W("White"), U("Blue"), B("Black"), R("Red"), G("Green");

        public final String display;

        Color(String display) {
            this.display = display;
        }

        /**
         * Case and surrounding whitespace are ignored, so " w " maps to W; any symbol outside the
         * five enum names yields an empty Optional instead of throwing.
         */
        public static Optional<Color> of(String symbol) {
            try {
                return Optional.of(valueOf(symbol.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                return Optional.empty(); // unknown symbol: no color
            }
        }
    }

    /** The fresh meter. */
    public static final Spark NONE = new Spark(Map.of(), 0, false);

    public Spark {
        // Map.copyOf makes the stored map unmodifiable and independent of the caller's map, and it
        // throws on a null map, key or value.
        affinity = Map.copyOf(affinity);
    }

    /** Attunement earned for one color; 0 when the deck never carried it. */
    public int affinity(Color color) {
        return affinity.getOrDefault(color, 0);
    }

    /**
     * The meter after a won duel: +1 on every color in the deck's identity
     * and +1 win, igniting at {@link #WINS_TO_IGNITE} wins or on a win against
     * an opponent of bracket {@link #STRONG_BRACKET} or higher.
     */
    public Spark win(Set<Color> deckColors, int opponentBracket) {
        EnumMap<Color, Integer> next = copy();
        for (Color color : deckColors) {
            next.merge(color, 1, Integer::sum);
        }
        // Ignition is sticky, since an already ignited meter stays ignited. Example: wins=2
        // against bracket 1 gives 3 >= 3, so it ignites; wins=0 against bracket 3 ignites on the
        // first win.
        boolean ignite = ignited || wins + 1 >= WINS_TO_IGNITE || opponentBracket >= STRONG_BRACKET;
        return new Spark(next, wins + 1, ignite);
    }

    /** The meter after adding attunement to one color. */
    public Spark attune(Color color, int amount) {
        EnumMap<Color, Integer> next = copy();
        // The amount is added to any existing value, so attune(R, 2) on R=1 gives R=3; wins and
        // ignition carry over unchanged.
        next.merge(color, amount, Integer::sum);
        return new Spark(next, wins, ignited);
    }

    /**
     * The primary color (top affinity; ties resolve by WUBRG order). Present
     * even before ignition.
     */
    public Optional<Color> primary() {
        Color best = null;
        for (Color color : Color.values()) {
            // The strict greater-than keeps the first color reached in WUBRG order on a tie, so
            // W=2, G=2 gives W; colors at 0 or below never qualify, so a meter with no positive
            // affinity has no primary.
            if (affinity(color) > 0
                    && (best == null || affinity(color) > affinity(best))) {
                best = color;
            }
        }
        return Optional.ofNullable(best);
    }

    /** The active blessing: the primary color, but only once ignited. */
    public Optional<Color> blessing() {
        return ignited ? primary() : Optional.empty();
    }

    private EnumMap<Color, Integer> copy() {
        // An EnumMap iterates in WUBRG declaration order and, unlike the stored map, is mutable,
        // so win and attune can merge into it before wrapping it in a new record.
        EnumMap<Color, Integer> m = new EnumMap<>(Color.class);
        m.putAll(affinity);
        return m;
    }

    /**
     * The colors of a deck: the color-identity union of its commanders when
     * it has any, else of the non-land cards of its main deck. Colorless
     * cards contribute nothing.
     */
    public static Set<Color> colorsOf(DeckList deck) {
        Set<Color> out = new LinkedHashSet<>();
        // When commanders exist only they define the colors, and lands among them are not skipped;
        // the land filter below applies to the main deck alone.
        List<DeckList.Entry> source = deck.commanders().isEmpty()
                ? deck.main() : deck.commanders();
        for (DeckList.Entry e : source) {
            if (deck.commanders().isEmpty()
                    && e.card().typeLine() != null && e.card().typeLine().contains("Land")) {
                continue; // lands don't count toward the main deck's colors
            }
            for (String symbol : e.card().colorIdentity()) {
                // Unrecognized symbols are dropped, and the LinkedHashSet ignores duplicates while
                // keeping first-seen order.
                Color.of(symbol).ifPresent(out::add);
            }
        }
        return out;
    }

    /**
     * Lifesteal: 10% of any positive damage, never below 1 point, capped at 3;
     * no damage steals nothing.
     */
    public static float lifesteal(float damage) {
        // Examples: 5 damage gives 0.5, raised to 1; 20 gives 2; 50 gives 5, capped at 3; zero or
        // negative damage gives 0.
        return damage > 0
                ? Math.clamp(damage * LIFESTEAL_SHARE, LIFESTEAL_MIN, LIFESTEAL_MAX)
                : 0;
    }

    /**
     * Pick a leader: one whose color identity is exactly the given color,
     * else any leader, else none. Deterministic given the rng.
     */
    public static Optional<CardInfo> leaderFor(List<CardInfo> leaders,
                                               Optional<Color> color, Random rng) {
        // A leader fits only when its identity set equals the single enum name, so a two-color
        // leader containing the color does not fit; an empty color Optional skips filtering
        // entirely.
        List<CardInfo> fit = color.map(c -> leaders.stream()
                .filter(l -> l.colorIdentity().equals(Set.of(c.name()))).toList())
                .orElse(List.of());
        List<CardInfo> from = fit.isEmpty() ? leaders : fit;
        // The rng is consumed only when a list is non-empty, so the same rng state and leader list
        // always pick the same card.
        return from.isEmpty()
                ? Optional.empty()
                : Optional.of(from.get(rng.nextInt(from.size())));
    }
}
