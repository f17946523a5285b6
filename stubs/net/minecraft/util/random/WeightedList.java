/* Plain stand-in for Minecraft's WeightedList: only the members this mod calls. */
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.RandomSource;

public final class WeightedList<E> {
    private final List<Weighted<E>> items;

    private WeightedList(List<Weighted<E>> items) { this.items = List.copyOf(items); }

    @SafeVarargs
    public static <E> WeightedList<E> of(Weighted<E>... items) { return new WeightedList<>(List.of(items)); }

    public List<Weighted<E>> unwrap() { return items; }

    /** An entry drawn in proportion to its weight; empty when there is no weight at all. */
    public Optional<E> getRandom(RandomSource random) {
        int total = items.stream().mapToInt(Weighted::weight).sum();
        if (total <= 0) return Optional.empty();
        int at = random.nextInt(total);
        for (Weighted<E> w : items) if ((at -= w.weight()) < 0) return Optional.of(w.value());
        return Optional.empty();
    }
}
