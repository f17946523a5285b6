package com.renbefen.mc.core.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

/** Picks an NPC skin whose colors suit a deck. */
public final class SkinMatch {

    private SkinMatch() {}

    /**
     * A random skin among the best fits: the skins of exactly the deck's colors, else those
     * sharing the most colors with it, else the colorless ones; null when none fits.
     */
    public static <T> T pick(List<T> skins, Function<T, Set<String>> colorsOf, Set<String> deckColors, Random rng) {
        List<T> best = new ArrayList<>();
        int bestScore = 0;
        for (T s : skins) {
            Set<String> c = colorsOf.apply(s);
            // Exact beats any overlap, and any overlap beats a colorless skin.
            int score = c.equals(deckColors) ? 100
                    : c.isEmpty() ? 1
                    : 1 + (int) c.stream().filter(deckColors::contains).count();
            if (score == 1 && !c.isEmpty()) continue;
            if (score > bestScore) { best.clear(); bestScore = score; }
            if (score == bestScore) best.add(s);
        }
        return best.isEmpty() ? null : best.get(rng.nextInt(best.size()));
    }
}
