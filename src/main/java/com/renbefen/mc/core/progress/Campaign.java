/*
 * Holds one campaign's planes and works out whether a plane is locked for a given set of conquered
 * planes. lock checks in a fixed order: home, finale, order planes, side planes, then any other
 * plane. Each lock carries how far along the player is and which plane to take next. Progression
 * delegates to this class in CAMPAIGN mode.
 */
package com.renbefen.mc.core.progress;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A campaign: a home plane that is always open, an order of planes that open one after another,
 * a finale that opens once the whole order is conquered, and side planes ({@code with}) that are
 * locked just as long as the order plane listing them.
 *
 * @param missions must be 0 or more
 */
public record Campaign(String home, List<String> order, String finale, int missions, Map<String, List<String>> with) {
    /**
     * The order and every side list are copied, so later changes to the caller's lists do not
     * reach the campaign. Map.copyOf does not keep the insertion order of w.
     */
    public Campaign {
        order = List.copyOf(order);
        var w = new LinkedHashMap<String, List<String>>();
        with.forEach((k, v) -> w.put(k, List.copyOf(v)));
        with = Map.copyOf(w);
        if (missions < 0) {
            throw new IllegalArgumentException("missions must be 0 or more");
        }
    }

    /** The built-in campaign. */
    public static final Campaign DEFAULT = new Campaign("renbefen", List.of("kamigawa_old", "innistrad",
            "rabiah", "ixalan", "eldraine", "mirrodin"), "new_phyrexia", 8, Map.of());

    /**
     * "order" is required. home, finale and missions fall back to the same values as DEFAULT.
     */
    public static Campaign parse(JsonObject o) {
        var order = new ArrayList<String>();
        o.getAsJsonArray("order").forEach(e -> order.add(e.getAsString()));
        var with = new LinkedHashMap<String, List<String>>();
        if (o.has("with")) {
            for (var e : o.getAsJsonObject("with").entrySet()) {
                var side = new ArrayList<String>();
                // Every value under "with" must be a JSON array of plane ids.
                for (var p : e.getValue().getAsJsonArray()) {
                    side.add(p.getAsString());
                }
                with.put(e.getKey(), side);
            }
        }
        return new Campaign(
                o.has("home") ? o.get("home").getAsString() : "renbefen",
                order,
                o.has("finale") ? o.get("finale").getAsString() : "new_phyrexia",
                o.has("missions") ? o.get("missions").getAsInt() : 8,
                with);
    }

    /** Whether the plane is on the order or is the finale. */
    public boolean onCampaign(String plane) {
        return order.contains(plane) || plane.equals(finale);
    }

    /** The plane whose side list contains this one, if any. */
    public Optional<String> openedBy(String plane) {
        // When several order planes list the same side plane, which one is returned follows the
        // immutable map's iteration order, not the JSON order.
        return with.entrySet().stream()
                .filter(e -> e.getValue().contains(plane))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    public Optional<Progression.Lock> lock(String plane, Set<String> conquered) {
        // Home is tested first, so it stays open even if it is also listed in the order or as the
        // finale.
        if (plane.equals(home)) {
            return Optional.empty();
        }
        if (plane.equals(finale)) {
            // With six order planes and four conquered, the lock reads have 4, need 6, and names
            // the first unconquered plane as missing.
            var left = order.stream().filter(p -> !conquered.contains(p)).toList();
            return left.isEmpty() ? Optional.empty()
                    : Optional.of(new Progression.Lock("CAMPAIGN", order.size() - left.size(),
                            order.size(), List.of(left.getFirst())));
        }
        int i = order.indexOf(plane);
        // The first order plane is always open.
        if (i == 0) {
            return Optional.empty();
        }
        if (i > 0) {
            String before = order.get(i - 1);
            // Only the plane just before counts: the fourth plane opens once the third is
            // conquered, even if the first is not. "have" is the plane's index, not a count of
            // conquered planes, and "missing" points at the first unconquered plane of the whole
            // order.
            return conquered.contains(before) ? Optional.empty()
                    : Optional.of(new Progression.Lock("CAMPAIGN", i, order.size(), List.of(firstUnconquered(conquered))));
        }
        // A side plane is locked as long as the plane that opens it; any other plane opens once the
        // finale is conquered.
        Optional<String> by = openedBy(plane);
        if (by.isPresent()) {
            // The side plane reuses its opener's lock with its counts and missing plane, retagged
            // as CAMPAIGN_SIDE. An opener that is home or the first order plane leaves the side
            // plane open.
            return lock(by.get(), conquered).map(l ->
                    new Progression.Lock("CAMPAIGN_SIDE", l.have(), l.need(), l.missing()));
        }
        // A plane neither home, finale, ordered nor listed as a side plane stays locked until the
        // finale is conquered.
        return conquered.contains(finale) ? Optional.empty()
                : Optional.of(new Progression.Lock("CAMPAIGN_END", 0, 1, List.of(finale)));
    }

    private String firstUnconquered(Set<String> conquered) {
        // Falls back to the finale once the whole order is conquered.
        return order.stream().filter(p -> !conquered.contains(p)).findFirst().orElse(finale);
    }

    /** The first unconquered plane of the order, or the finale once all are taken. */
    public String current(Set<String> conquered) {
        return order.stream().filter(p -> !conquered.contains(p)).findFirst().orElse(finale);
    }
}
