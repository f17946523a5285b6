package com.renbefen.mc.core.creature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbefen.mc.core.deck.CardInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Per-creature 3D figure registry: which entity figure stands in for which
 * creature card. Parsed from JSON and merged from several sources; with no
 * mappings nothing is picked.
 *
 * <p>Selection is name-first, subtype-fallback: an exact card-name match
 * outranks any shared creature subtype, then the rule with the most shared
 * subtypes wins, and an {@code any} rule catches the rest. {@link #pick} walks
 * every fitting rule by score, then walks that rule's candidates in order,
 * returning the first the caller reports usable — so a rule may list
 * candidates best-first and fall back to more generic ones.
 */
public record CreatureModels(List<Mapping> mappings) {

    public static final double FIGURE_BLOCKS = 0.5;
    public static final double MAX_FIGURE_BLOCKS = 0.9;

    public record Candidate(String entity, String mod, double scale) {
    }

    public record Mapping(String id, int priority, Set<String> names, Set<String> subtypes,
            Set<String> colors, boolean any, List<Candidate> candidates) {

        /** >0 when the card fits this rule; name beats subtype beats the {@code any} fallback. */
        int score(CardInfo card, Set<String> cardSubtypes) {
            int base = 0;
            // Names are stored lower-cased by parse, so the card name is lowered to match. A name
            // hit scores 1000, above any realistic subtype score of 100 plus the shared count.
            if (!names.isEmpty() && names.contains(card.name().toLowerCase(Locale.ROOT))) {
                base = 1_000;
            } else if (!subtypes.isEmpty()) {
                int shared = 0;
                for (String s : cardSubtypes) {
                    if (subtypes.contains(s)) shared++;
                }
                // Each shared subtype adds one. For example, "human wizard" against a rule listing
                // both scores 102.
                if (shared > 0) base = 100 + shared;
            }
            if (base == 0 && any) base = 1;
            if (base == 0) return 0;
            // The color filter only narrows a rule that already matched. A card with an empty
            // color identity never passes a color-restricted rule, because noneMatch on an empty
            // stream is true.
            if (!colors.isEmpty()
                    && card.colorIdentity().stream().noneMatch(c -> colors.contains(c.toLowerCase(Locale.ROOT)))) {
                return 0;
            }
            // Priority can reorder tiers or cancel a match. A total of zero or below counts as not
            // fitting.
            return base + priority;
        }
    }

    /** One chosen figure for a card, with the candidate's scale and the id of the rule that chose it. */
    public record Choice(String entity, double scale, String mapping) {
    }

    public static CreatureModels merge(List<CreatureModels> all) {
        List<Mapping> out = new ArrayList<>();
        // Source order is kept and decides ties between equal-scoring rules in pick.
        all.forEach(m -> out.addAll(m.mappings()));
        return new CreatureModels(List.copyOf(out));
    }

    public static CreatureModels parse(JsonObject root) {
        List<Mapping> out = new ArrayList<>();
        for (JsonElement el : root.getAsJsonArray("mappings")) {
            JsonObject o = el.getAsJsonObject();
            List<Candidate> candidates = new ArrayList<>();
            for (JsonElement c : o.getAsJsonArray("candidates")) {
                JsonObject co = c.getAsJsonObject();
                // A missing mod is stored as null and a missing scale defaults to 1.0.
                candidates.add(new Candidate(co.get("entity").getAsString(),
                        co.has("mod") ? co.get("mod").getAsString() : null,
                        co.has("scale") ? co.get("scale").getAsDouble() : 1.0));
            }
            // A rule with no candidates could never yield a figure, so parsing rejects it.
            if (candidates.isEmpty()) {
                throw new IllegalArgumentException("mapping " + o.get("id") + " has no candidates");
            }
            out.add(new Mapping(
                    o.get("id").getAsString(), o.has("priority") ? o.get("priority").getAsInt() : 0,
                    lower(o, "names"), lower(o, "subtypes"), lower(o, "colors"),
                    o.has("any") && o.get("any").getAsBoolean(), List.copyOf(candidates)));
        }
        return new CreatureModels(List.copyOf(out));
    }

    private static Set<String> lower(JsonObject o, String key) {
        if (!o.has(key)) return Set.of();
        JsonArray arr = o.getAsJsonArray(key);
        Set<String> out = new LinkedHashSet<>();
        arr.forEach(e -> out.add(e.getAsString().toLowerCase(Locale.ROOT)));
        return Set.copyOf(out);
    }

    /**
     * Creature subtypes of a type line — the words right of the em dash (or
     * " - ") on a creature card, lower-cased; empty otherwise.
     */
    public static Set<String> subtypesOf(String typeLine) {
        if (typeLine == null) return Set.of();
        int dash = typeLine.indexOf('—');
        if (dash < 0) dash = typeLine.indexOf(" - ");
        if (dash < 0 || !typeLine.toLowerCase(Locale.ROOT).contains("creature")) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        // For " - " the index points at the leading space, so the lone "-" is dropped below. "//"
        // is split so both faces' words become separate entries.
        for (String w : typeLine.substring(dash + 1).replace("//", " ").split("\\s+")) {
            if (!w.isBlank() && !w.equals("-")) out.add(w.toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(out);
    }

    /** Figure height in blocks for a given scale, capped at {@link #MAX_FIGURE_BLOCKS}. */
    public static double figureHeight(double scale) {
        // Scale 1 gives 0.5 blocks and scale 4 gives 1.0, capped to 0.9. Zero or negative scale is
        // floored at 0.1, giving about 0.16.
        return Math.min(MAX_FIGURE_BLOCKS, FIGURE_BLOCKS * Math.sqrt(Math.max(0.1, scale)));
    }

    /**
     * Uniform render factor that fits a figure of the given raw size to
     * {@link #figureHeight}, measured on its larger dimension with a 0.3 floor,
     * clamped to 0.05–4.
     */
    public static double factor(double width, double height, double scale) {
        // The 0.3 floor stops tiny models from being blown up. For example, width 1, height 2,
        // scale 1 gives 0.5 / 2 = 0.25.
        double natural = Math.max(0.3, Math.max(height, width));
        return Math.clamp(figureHeight(scale) / natural, 0.05, 4.0);
    }

    /** Every usable candidate the card qualifies for across the fitting rules, best rule first. */
    public List<Choice> pickAll(CardInfo card, Predicate<Candidate> usable) {
        List<Choice> out = new ArrayList<>();
        if (card == null || card.name() == null) return out;
        String type = card.typeLine() == null ? "" : card.typeLine().toLowerCase(Locale.ROOT);
        // A card with no type line is treated as a possible creature and still gets a figure.
        if (type.isEmpty() || type.contains("creature")) {
            Set<String> sub = subtypesOf(card.typeLine());
            List<Mapping> fits = new ArrayList<>();
            for (Mapping m : mappings) if (m.score(card, sub) > 0) fits.add(m);
            // List.sort is stable, so rules with equal scores keep registry order. Earlier merged
            // sources win ties.
            fits.sort(Comparator.comparingInt((Mapping f) -> f.score(card, sub)).reversed());
            for (Mapping m : fits) {
                for (Candidate c : m.candidates()) {
                    // The same entity can appear several times when more than one fitting rule
                    // lists it.
                    if (usable.test(c)) out.add(new Choice(c.entity(), c.scale(), m.id()));
                }
            }
        }
        return out;
    }

    /**
     * First fitting rule (best score) whose candidate list holds a usable figure;
     * within a rule, candidates are tried in listed order. Empty when no figure fits.
     */
    public Optional<Choice> pick(CardInfo card, Predicate<Candidate> usable) {
        if (card == null || card.name() == null) return Optional.empty();
        String type = card.typeLine() == null ? "" : card.typeLine().toLowerCase(Locale.ROOT);
        if (!type.isEmpty() && !type.contains("creature")) return Optional.empty();
        Set<String> sub = subtypesOf(card.typeLine());
        List<Mapping> fits = new ArrayList<>();
        for (Mapping m : mappings) if (m.score(card, sub) > 0) fits.add(m);
        fits.sort(Comparator.comparingInt((Mapping f) -> f.score(card, sub)).reversed());
        for (Mapping m : fits) {
            for (Candidate c : m.candidates()) {
                if (usable.test(c)) return Optional.of(new Choice(c.entity(), c.scale(), m.id()));
            }
        }
        return Optional.empty();
    }
}
