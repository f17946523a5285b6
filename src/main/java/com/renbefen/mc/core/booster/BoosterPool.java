/*
 * Holds a fixed list of booster sets and draws one by cumulative weight. A roll in [0, total
 * weight) has each set's weight subtracted from it in list order until it drops below zero. A
 * filtered pick builds a temporary pool over only the matching sets. uniform builds a pool in
 * which every set has weight 1.
 */
package com.renbefen.mc.core.booster;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.function.Predicate;

/**
 * A weighted picker over booster sets: each set can be drawn, weighted by its
 * {@link BoosterSet#weight()}.
 */
public final class BoosterPool {

    private final List<BoosterSet> sets;
    private final double totalWeight;

    public BoosterPool(List<BoosterSet> sets) {
        if (sets.isEmpty()) throw new IllegalArgumentException("booster pool is empty");
        this.sets = List.copyOf(sets);
        // BoosterSet has already checked each weight is positive, so the total is positive for any
        // non-empty list and the roll range is never empty.
        this.totalWeight = sets.stream().mapToDouble(BoosterSet::weight).sum();
    }

    /**
     * @param code   set code, stored lowercase
     * @param name   display name
     * @param weight relative draw weight (higher = pops more often)
     */
    public record BoosterSet(String code, String name, double weight, Tier tier, boolean sprite) {

        public BoosterSet {
            code = code.toLowerCase(Locale.ROOT);
            // Written as !(weight > 0) so that NaN is rejected along with zero and negative
            // weights. The code must be non-null, because it is lowercased first.
            if (!(weight > 0)) throw new IllegalArgumentException("weight must be positive for " + code);
        }

        public BoosterSet(String code, String name, double weight) {
            this(code, name, weight, Tier.COMMON, false);
        }

        public BoosterSet(String code, String name, double weight, Tier tier) {
            this(code, name, weight, tier, false);
        }
    }

    /** A set's tier; {@link #COMMON} by default. */
    public enum Tier { COMMON, UNCOMMON, RARE, MYTHIC }

    /** Rolls one pack's set. */
    public BoosterSet pick(Random rng) {
        // With weights 3 and 1 the total is 4. A roll of 2.5 stops at the first set (2.5-3 < 0)
        // and a roll of 3.2 goes on to the second, so the first set wins three times in four.
        double roll = rng.nextDouble() * totalWeight;
        for (BoosterSet s : sets) {
            roll -= s.weight();
            if (roll < 0) return s;
        }
        // Reached only if floating-point rounding leaves the roll at or above zero after the last
        // subtraction.
        return sets.getLast(); // floating-point guard
    }

    /** The same pick, restricted to sets passing {@code filter}; falls back to the full pool. */
    public BoosterSet pick(Random rng, Predicate<BoosterSet> filter) {
        List<BoosterSet> some = sets.stream().filter(filter).toList();
        // A filter that matches nothing draws from the whole pool instead of failing. Sets that do
        // match keep their weights relative to each other.
        return some.isEmpty() ? pick(rng) : new BoosterPool(some).pick(rng);
    }

    /** A pool over the same sets, every one at an equal weight. */
    public BoosterPool uniform() {
        return new BoosterPool(sets.stream()
            .map(s -> new BoosterSet(s.code(), s.name(), 1.0, s.tier(), s.sprite())).toList());
    }

    /** This set's share of the pool's total weight, 0..1. */
    public double chance(BoosterSet set) {
        // Divides by this pool's total, so a set's share changes after uniform() even though its
        // code does not.
        return set.weight() / totalWeight;
    }

    /** All sets, in pool order. */
    public List<BoosterSet> sets() {
        return sets;
    }

    /** The set with this code, if it is in the table. */
    public Optional<BoosterSet> find(String code) {
        // Stored codes are lowercase, so lowercasing the query makes lookups case-insensitive. A
        // null code throws here.
        String c = code.toLowerCase(Locale.ROOT);
        return sets.stream().filter(s -> s.code().equals(c)).findFirst();
    }
}
