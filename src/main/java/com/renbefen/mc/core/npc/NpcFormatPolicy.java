package com.renbefen.mc.core.npc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/** Which formats NPC mages play; the world keeps one and the format commands edit it. */
public final class NpcFormatPolicy {

    /** The formats enabled until an operator changes them. */
    public static final List<String> DEFAULT = List.of("commander");

    private final Set<String> enabled = new LinkedHashSet<>(DEFAULT);

    /** The enabled format ids, in the order they were enabled. */
    public Set<String> enabled() {
        return java.util.Collections.unmodifiableSet(enabled);
    }

    /** A random enabled format for which {@code hasDeck} holds; empty when none does. */
    public Optional<String> choose(Random rng, Predicate<String> hasDeck) {
        List<String> fit = new ArrayList<>(enabled.stream().filter(hasDeck).toList());
        return fit.isEmpty() ? Optional.empty() : Optional.of(fit.get(rng.nextInt(fit.size())));
    }

    public void enable(String id) {
        enabled.add(id);
    }

    public void disable(String id) {
        enabled.remove(id);
    }

    /** Exactly these formats, in this order. */
    public void only(List<String> ids) {
        enabled.clear();
        enabled.addAll(ids);
    }

    /** Back to {@link #DEFAULT}. */
    public void reset() {
        only(DEFAULT);
    }
}
