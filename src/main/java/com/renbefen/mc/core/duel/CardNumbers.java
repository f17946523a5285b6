/*
 * Gives each card a number among the duel's copies of its name, and a "#n" suffix once that name
 * is shared. All state is one map from name to an insertion-ordered map of id to number that only
 * grows, so a card keeps its number. Each accessor is synchronized on the instance, and numbered
 * registers every card of a prompt before tagging any.
 */
package com.renbefen.mc.core.duel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells apart cards in a duel that share a name. A card's number is its place among the duel's
 * copies of that name, in the order they were first seen; no copy is tagged until a second one
 * exists. The card id itself is never removed.
 */
public final class CardNumbers {
    /** Per name, the duel's copies of that name (id to number), in the order they first showed. */
    private final Map<String, Map<Integer, Integer>> byName = new HashMap<>();

    /** The number for a card, assigning it to the next free one the first time it is seen. */
    public synchronized int number(int id, String name) {
        var of = byName.computeIfAbsent(name, n -> new LinkedHashMap<>());
        Integer n = of.get(id);
        // The first id seen for a name gets 1, the next 2, and so on; an id seen again keeps its
        // number.
        if (n == null) of.put(id, n = of.size() + 1);
        return n;
    }

    /** True once more than one copy exists -- until then no copy is numbered. */
    public synchronized boolean shared(String name) {
        var of = byName.get(name);
        return of != null && of.size() > 1;
    }

    /** The suffix naming a card that shares its name with a copy in the duel, else nothing. */
    public synchronized String tag(int id, String name) {
        int n = number(id, name);
        // The first copy of a name tagged alone gets "", since the name is not yet shared; once a
        // second copy registers, that copy gets "#2" and the first "#1" from then on.
        return shared(name) ? "#" + n : "";
    }

    /** The ids of the other known copies of a name in the duel. */
    public synchronized List<Integer> others(int id, String name) {
        var of = byName.get(name);
        if (of == null) return List.of();
        List<Integer> out = new ArrayList<>(of.keySet());
        // Integer.valueOf selects remove(Object), so the id itself is removed rather than the
        // element at that index.
        out.remove(Integer.valueOf(id));
        return out;
    }

    /**
     * The prompt with every option whose label starts with a shared card name tagged with that
     * card's number right after the name; the prompt itself when nothing needed a tag.
     */
    public Prompt numbered(Prompt prompt) {
        // Number every card in the prompt first, so shared names are known before any option is
        // tagged.
        for (Prompt.Option o : prompt.options()) o.card().ifPresent(c -> number(c.id(), c.name()));
        List<Prompt.Option> options = new ArrayList<>();
        boolean changed = false;
        for (Prompt.Option o : prompt.options()) {
            var card = o.card();
            String tag = card.map(c -> tag(c.id(), c.name())).orElse("");
            // card.get() is reached only when the tag is non-empty, which requires a card; a label
            // that does not start with the card's name is kept as is.
            if (tag.isEmpty() || !o.label().startsWith(card.get().name())) { options.add(o); continue; }
            String name = card.get().name();
            // With tag "#2", a label "Llanowar Elves (tapped)" becomes "Llanowar Elves #2
            // (tapped)".
            options.add(new Prompt.Option(o.id(), name + " " + tag + o.label().substring(name.length()),
                    card, o.detail()));
            changed = true;
        }
        // When nothing was tagged the same instance comes back; otherwise every other field is
        // carried over unchanged.
        return changed ? new Prompt(prompt.kind(), prompt.title(), List.copyOf(options),
                prompt.min(), prompt.max(), prompt.buttons(), prompt.context(), prompt.preferred(),
                prompt.suggest()) : prompt;
    }
}
