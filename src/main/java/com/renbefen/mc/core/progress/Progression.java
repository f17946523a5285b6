/*
 * Answers whether a plane is open under the chosen progression mode, returning a Lock that
 * describes what is still missing when it is not. CAMPAIGN defers entirely to the Campaign. The
 * other modes gate only the finale, except LINEAR, which also gates each plane of the order.
 */
package com.renbefen.mc.core.progress;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Plane progression: which planes are open, given the rules and the conquered planes.
 *
 * <ul>
 *   <li>{@link Mode#FREE}, {@link Mode#CLASSIC} — every plane and the finale are open.
 *   <li>{@link Mode#ANY} — the finale needs {@code count} conquered planes.
 *   <li>{@link Mode#CHOSEN} — the finale needs every chosen plane.
 *   <li>{@link Mode#COLORS} — the finale needs a conquered plane of every color.
 *   <li>{@link Mode#LINEAR} — a plane opens once every plane before it in the order is conquered;
 *       the finale needs the whole order.
 *   <li>{@link Mode#CAMPAIGN} — the {@link Campaign} decides.
 * </ul>
 */
public final class Progression {
    private Progression() {}

    /** The finale plane. */
    public static final String FINALE = "new_phyrexia";

    /** The five colors, WUBRG. */
    public static final List<String> COLORS = List.of("W", "U", "B", "R", "G");

    public enum Mode {
        FREE, CLASSIC, ANY, CHOSEN, COLORS, LINEAR, CAMPAIGN
    }

    /** Progression settings. */
    public record Rules(Mode mode, int count, List<String> chosen, List<String> order,
            Map<String, String> colors, Campaign campaign) {
        /**
         * The lists and the color map are copied to unmodifiable ones. The campaign is stored as
         * given.
         */
        public Rules {
            chosen = List.copyOf(chosen);
            order = List.copyOf(order);
            colors = Map.copyOf(colors);
        }

        public Rules(Mode mode, int count, List<String> chosen, List<String> order, Map<String, String> colors) {
            // Callers that do not name a campaign get Campaign.DEFAULT.
            this(mode, count, chosen, order, colors, Campaign.DEFAULT);
        }
    }

    /**
     * "why" tags the rule that locked the plane. have and need are progress counts, and missing
     * names the planes still to conquer.
     */
    public record Lock(String why, int have, int need, List<String> missing) {}

    /** The lock on a plane, or empty when it is open. */
    public static Optional<Lock> lock(Rules r, String plane, Set<String> conquered) {
        // This is checked before FINALE, so in CAMPAIGN mode the Campaign's own finale applies and
        // the constant is not consulted.
        if (r.mode() == Mode.CAMPAIGN) {
            return r.campaign().lock(plane, conquered);
        }
        if (plane.equals(FINALE)) {
            return finale(r, conquered);
        }
        // Outside LINEAR, every plane other than the finale is open.
        if (r.mode() != Mode.LINEAR) {
            return Optional.empty();
        }
        int i = r.order().indexOf(plane);
        if (i <= 0) {
            return Optional.empty(); // planes off the order, and the first one, are always open
        }
        // With order [a, b, c, d], plane d and conquered {b}, the lock reads have 1, need 3,
        // missing [a, c].
        var before = r.order().subList(0, i).stream().filter(p -> !conquered.contains(p)).toList();
        return before.isEmpty() ? Optional.empty()
                : Optional.of(new Lock("LINEAR", i - before.size(), i, before));
    }

    /** The finale's lock under the mode's rules. */
    static Optional<Lock> finale(Rules r, Set<String> conquered) {
        return switch (r.mode()) {
            case FREE, CLASSIC, CAMPAIGN -> Optional.empty();
            case ANY -> {
                // The finale itself is not counted. A count of 0 or less leaves the finale open
                // even with nothing conquered.
                int have = (int) conquered.stream().filter(p -> !p.equals(FINALE)).count();
                yield have >= r.count() ? Optional.empty()
                        : Optional.of(new Lock("ANY", have, r.count(), List.of()));
            }
            case CHOSEN -> missing("CHOSEN", r.chosen(), conquered);
            case COLORS -> {
                // A color is missing while no conquered plane is assigned to it.
                var missing = COLORS.stream()
                        .filter(c -> conquered.stream().noneMatch(p -> c.equals(r.colors().get(p))))
                        .toList();
                yield missing.isEmpty() ? Optional.empty()
                        : Optional.of(new Lock("COLORS", COLORS.size() - missing.size(), COLORS.size(), missing));
            }
            // The finale is removed from the order first, so listing it there does not make it
            // require itself.
            case LINEAR -> missing("LINEAR_FINALE", r.order().stream().filter(p -> !p.equals(FINALE)).toList(), conquered);
        };
    }

    private static Optional<Lock> missing(String why, List<String> wanted, Set<String> conquered) {
        var missing = wanted.stream().filter(p -> !conquered.contains(p)).toList();
        return missing.isEmpty() ? Optional.empty()
                : Optional.of(new Lock(why, wanted.size() - missing.size(), wanted.size(), missing));
    }

    /** The planes assigned to a color, sorted by name. */
    public static List<String> planesOf(Rules r, String color) {
        // Sorting gives a stable order whatever the iteration order of the copied map.
        return r.colors().entrySet().stream()
                .filter(e -> e.getValue().equals(color))
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }
}
