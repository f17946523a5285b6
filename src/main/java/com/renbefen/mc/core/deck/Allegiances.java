package com.renbefen.mc.core.deck;

import com.renbefen.mc.core.progress.Spark;
import com.renbefen.mc.core.world.PhyrexiaDepth;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The allegiance a deck claims where the world can tell: a Lorwyn tribe on Lorwyn and
 * Shadowmoor, a god on Theros (the god of the deck's main color), a clan on Tarkir (the clan
 * whose three colors hold all of the deck's, preferring the one led by its main color).
 */
public final class Allegiances {

    /** Theros' gods by the color each stands for. */
    static final Map<Spark.Color, String> GODS = Map.of(Spark.Color.W, "Heliod", Spark.Color.U, "Thassa",
            Spark.Color.B, "Erebos", Spark.Color.R, "Purphoros", Spark.Color.G, "Nylea");

    /** Tarkir's clans: their leading color first. */
    record Clan(String name, List<Spark.Color> colors) {}

    static final List<Clan> CLANS = List.of(
            new Clan("Abzan", List.of(Spark.Color.W, Spark.Color.B, Spark.Color.G)),
            new Clan("Jeskai", List.of(Spark.Color.U, Spark.Color.R, Spark.Color.W)),
            new Clan("Sultai", List.of(Spark.Color.B, Spark.Color.G, Spark.Color.U)),
            new Clan("Mardu", List.of(Spark.Color.R, Spark.Color.W, Spark.Color.B)),
            new Clan("Temur", List.of(Spark.Color.G, Spark.Color.U, Spark.Color.R)));

    private Allegiances() {}

    public static Optional<String> of(String plane, DeckList deck) {
        return switch (plane) {
            case "lorwyn", "shadowmoor" -> Tribes.lorwynTribe(deck);
            case "theros" -> PhyrexiaDepth.mainColor(deck).map(GODS::get);
            case "tarkir" -> clan(deck);
            default -> Optional.empty();
        };
    }

    private static Optional<String> clan(DeckList deck) {
        Set<Spark.Color> colors = Spark.colorsOf(deck);
        if (colors.isEmpty()) return Optional.empty();
        Optional<Spark.Color> main = PhyrexiaDepth.mainColor(deck);
        List<Clan> fit = CLANS.stream().filter(c -> c.colors().containsAll(colors)).toList();
        return fit.stream().filter(c -> main.isPresent() && c.colors().getFirst() == main.get()).findFirst()
                .or(() -> fit.stream().findFirst()).map(Clan::name);
    }
}
