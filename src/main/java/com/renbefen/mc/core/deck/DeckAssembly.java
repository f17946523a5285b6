package com.renbefen.mc.core.deck;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plans which owned cards fill a listed deck: every need takes its exact printing first, then
 * any printing of the same name; no owned source gives more than it holds, and what is left
 * short is reported as missing.
 *
 * @param <H> where an owned card lies (a handle the caller resolves)
 * @param <B> the board a needed card goes to
 */
public final class DeckAssembly {

    private DeckAssembly() {}

    /** A listed card: this many copies for that board. */
    public record Need<B>(String name, String set, String collectorNumber, int qty, B board) {}

    /** Owned copies of a card, and where they lie. */
    public record Owned<H>(String name, String set, String collectorNumber, int qty, H handle) {}

    /** Take this many copies from that source for that board. */
    public record Take<H, B>(H handle, B board, int qty) {}

    /** Copies of a listed card the owner lacks. */
    public record Missing<B>(String name, int qty, B board) {}

    public record Plan<H, B>(List<Take<H, B>> takes, List<Missing<B>> missing) {}

    public static <H, B> Plan<H, B> plan(List<Need<B>> needs, List<Owned<H>> owned) {
        int[] left = owned.stream().mapToInt(o -> Math.max(0, o.qty())).toArray();
        int[] wanting = needs.stream().mapToInt(n -> Math.max(0, n.qty())).toArray();
        // Keyed by source and board, so repeated takes from one source for one board merge.
        Map<List<Object>, Integer> takes = new LinkedHashMap<>();
        for (boolean exact : new boolean[]{true, false}) {
            for (int n = 0; n < needs.size(); n++) {
                Need<B> need = needs.get(n);
                for (int o = 0; o < owned.size() && wanting[n] > 0; o++) {
                    Owned<H> have = owned.get(o);
                    if (left[o] == 0 || !have.name().equalsIgnoreCase(need.name())) continue;
                    if (exact && !(same(have.set(), need.set()) && same(have.collectorNumber(), need.collectorNumber()))) continue;
                    int k = Math.min(left[o], wanting[n]);
                    left[o] -= k;
                    wanting[n] -= k;
                    takes.merge(java.util.Arrays.asList(o, need.board()), k, Integer::sum);
                }
            }
        }
        List<Take<H, B>> out = new ArrayList<>();
        takes.forEach((key, k) -> {
            @SuppressWarnings("unchecked") B board = (B) key.get(1);
            out.add(new Take<>(owned.get((Integer) key.get(0)).handle(), board, k));
        });
        List<Missing<B>> missing = new ArrayList<>();
        for (int n = 0; n < needs.size(); n++) {
            if (wanting[n] > 0) missing.add(new Missing<>(needs.get(n).name(), wanting[n], needs.get(n).board()));
        }
        return new Plan<>(List.copyOf(out), List.copyOf(missing));
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && !a.isEmpty() && a.toLowerCase(Locale.ROOT).equals(b.toLowerCase(Locale.ROOT));
    }
}
