/* Plain stand-in for the Forge MTG engine's CardEdition: only the members this mod calls. */
package forge.card;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import forge.util.FileSection;
import forge.util.FileUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * One set, read from an edition file: "[metadata]" holds Key=Value lines (Code, Name, Date as
 * yyyy-MM-dd, Type, Border, ScryfallCode, TokensCode); "[cards]" and "[tokens]" hold one printing a
 * line, "collectorNumber [rarity letter] name [@artist]".
 */
public final class CardEdition {
    public enum Type { UNKNOWN, FUNNY }

    public enum BorderColor { BLACK, SILVER }

    private final Map<String, String> meta = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<EditionEntry> cards = new ArrayList<>();
    private final ListMultimap<String, EditionEntry> tokens = ArrayListMultimap.create();

    private CardEdition(Map<String, List<String>> sections) {
        for (String line : sections.getOrDefault("metadata", List.of())) {
            int eq = line.indexOf('=');
            if (eq > 0) meta.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
        }
        for (String line : sections.getOrDefault("cards", List.of())) cards.add(EditionEntry.parse(line));
        for (String line : sections.getOrDefault("tokens", List.of())) {
            EditionEntry e = EditionEntry.parse(line);
            tokens.put(e.name(), e);
        }
    }

    public String getCode() {
        return meta.getOrDefault("Code", "");
    }

    public String getName() {
        return meta.getOrDefault("Name", getCode());
    }

    /** Scryfall's code for the set; the set's own code when the file gives none. */
    public String getScryfallCode() {
        return meta.getOrDefault("ScryfallCode", getCode());
    }

    /** The code of the set's token printings; "" when it has none. */
    public String getTokensCode() {
        return meta.getOrDefault("TokensCode", "");
    }

    /** Midnight UTC of the release day; null when the file gives no readable date. */
    public Date getDate() {
        String d = meta.get("Date");
        if (d == null) return null;
        try {
            LocalDate day = LocalDate.parse(d.length() == 7 ? d + "-01" : d);
            return Date.from(day.atStartOfDay(ZoneOffset.UTC).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public Type getType() {
        return "funny".equalsIgnoreCase(meta.get("Type")) ? Type.FUNNY : Type.UNKNOWN;
    }

    public BorderColor getBorderColor() {
        return "silver".equalsIgnoreCase(meta.get("Border")) ? BorderColor.SILVER : BorderColor.BLACK;
    }

    public List<EditionEntry> getCards() {
        return cards;
    }

    /** Token printings by token script name. */
    public ListMultimap<String, EditionEntry> getTokens() {
        return tokens;
    }

    /** A printing in a set; ordered by collector number, numbers first by value. */
    public record EditionEntry(String name, String collectorNumber, CardRarity rarity) implements Comparable<EditionEntry> {
        static EditionEntry parse(String line) {
            int at = line.indexOf(" @");
            String[] words = (at >= 0 ? line.substring(0, at) : line).strip().split("\\s+", 2);
            if (words.length < 2 || words[0].chars().noneMatch(Character::isDigit)) return new EditionEntry(line.strip(), "", CardRarity.Common);
            String rest = words[1];
            CardRarity rarity = CardRarity.Common;
            if (rest.length() > 2 && Character.isUpperCase(rest.charAt(0)) && rest.charAt(1) == ' ') {
                rarity = switch (rest.charAt(0)) {
                    case 'C' -> CardRarity.Common;
                    case 'U' -> CardRarity.Uncommon;
                    case 'R' -> CardRarity.Rare;
                    case 'M' -> CardRarity.MythicRare;
                    case 'L' -> CardRarity.BasicLand;
                    default -> CardRarity.Special;
                };
                rest = rest.substring(2);
            }
            return new EditionEntry(rest.strip(), words[0], rarity);
        }

        private static long number(String n) {
            String digits = n.replaceAll("\\D.*$", "");
            return digits.isEmpty() ? Long.MAX_VALUE : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
        }

        @Override
        public int compareTo(EditionEntry o) {
            int c = Long.compare(number(collectorNumber), number(o.collectorNumber));
            return c != 0 ? c : collectorNumber.compareTo(o.collectorNumber);
        }
    }

    /** Every set read from the edition folders, by code. */
    public static final class Collection implements Iterable<CardEdition> {
        private final Map<String, CardEdition> byCode = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public Collection(String... dirs) {
            for (String dir : dirs) {
                if (dir == null || !Files.isDirectory(Path.of(dir))) continue;
                try (Stream<Path> files = Files.walk(Path.of(dir))) {
                    for (Path f : files.filter(p -> p.toString().endsWith(".txt")).sorted().toList()) {
                        CardEdition e = new CardEdition(FileSection.parseSections(FileUtil.readFile(f.toString())));
                        if (!e.getCode().isEmpty()) byCode.put(e.getCode(), e);
                    }
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
        }

        public CardEdition get(String code) {
            return code == null ? null : byCode.get(code);
        }

        public int size() {
            return byCode.size();
        }

        @Override
        public Iterator<CardEdition> iterator() {
            return byCode.values().iterator();
        }

        /** By release date, oldest first; undated sets last. */
        public Iterable<CardEdition> getOrderedEditions() {
            return byCode.values().stream().sorted(Comparator.comparing(CardEdition::getDate,
                    Comparator.nullsLast(Comparator.naturalOrder()))).toList();
        }
    }
}
