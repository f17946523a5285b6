/* Plain stand-in for the Forge MTG engine's CardRules: only the members this mod calls. */
package forge.card;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A card script's face as plain data: the first value of each "Key:Value" line (Name, Types, PT,
 * Oracle, ManaCost), every "K:" keyword, every "A:" ability line and every "Token:" line, the token
 * script of a token the card makes when it is played. Plain: an ability line is kept as its text.
 */
public final class CardRules implements ICardFace {
    private final String scriptName;
    private final Map<String, String> values;
    private final List<String> keywords;
    private final List<String> abilities;
    private final List<String> tokens;

    private CardRules(String scriptName, Map<String, String> values, List<String> keywords, List<String> abilities,
            List<String> tokens) {
        this.scriptName = scriptName;
        this.values = values;
        this.keywords = keywords;
        this.abilities = abilities;
        this.tokens = tokens;
    }

    public String getName() {
        return values.get("Name");
    }

    /** The script's file name without ".txt". */
    public String getScriptName() {
        return scriptName;
    }

    /** The "Types:" line, or null when the script has none. */
    public String getTypeLine() {
        return values.get("Types");
    }

    @Override
    public CardType getType() {
        return new CardType(getTypeLine());
    }

    public String getOracleText() {
        return values.getOrDefault("Oracle", "");
    }

    public List<String> getKeywords() {
        return keywords;
    }

    /** The script's "A:" lines, e.g. "SP$ Draw | Cost$ 1 R Discard<1/Card> | NumCards$ 2". */
    public List<String> getAbilities() {
        return abilities;
    }

    /** The token scripts of the tokens the card makes when it is played. */
    public List<String> getTokens() {
        return tokens;
    }

    public int getPower() {
        return pt(0);
    }

    public int getToughness() {
        return pt(1);
    }

    private int pt(int i) {
        String[] pt = values.getOrDefault("PT", "").split("/");
        try {
            return i < pt.length && !pt[i].isBlank() ? Integer.parseInt(pt[i].strip()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The colors a "Colors:" line names (a token script's "white,blue"), else those of the mana cost's symbols. */
    public ColorSet getColor() {
        int mask = 0;
        String named = values.get("Colors");
        if (named != null) {
            for (String c : named.split(",")) {
                int i = List.of("white", "blue", "black", "red", "green").indexOf(c.strip());
                if (i >= 0) mask |= MagicColor.WUBRG[i];
            }
            return ColorSet.fromMask(mask);
        }
        for (char c : values.getOrDefault("ManaCost", "").toCharArray()) mask |= MagicColor.fromLetter(c);
        return ColorSet.fromMask(mask);
    }

    /** Mana value: each number counts its value, every other symbol one. */
    public int getCMC() {
        String cost = values.getOrDefault("ManaCost", "");
        if (cost.equalsIgnoreCase("no cost")) return 0;
        int cmc = 0;
        for (String sym : cost.split("\\s+")) {
            if (sym.isEmpty()) continue;
            cmc += sym.chars().allMatch(Character::isDigit) ? Integer.parseInt(sym) : sym.equalsIgnoreCase("X") ? 0 : 1;
        }
        return cmc;
    }

    /** Plain: scripts name no faces held elsewhere. */
    public Collection<String> getPlaceholderFaceNames() {
        return List.of();
    }

    public static final class Reader {
        /** The face the script describes, or null when it names no card. */
        public CardRules readCard(List<String> lines, String fileNameNoExt) {
            Map<String, String> values = new LinkedHashMap<>();
            List<String> keywords = new ArrayList<>(), abilities = new ArrayList<>(), tokens = new ArrayList<>();
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                String key = line.substring(0, colon).strip(), value = line.substring(colon + 1).strip();
                if (key.equals("K")) keywords.add(value);
                else if (key.equals("A")) abilities.add(value);
                else if (key.equals("Token")) tokens.add(value);
                else values.putIfAbsent(key, value);
            }
            String name = values.get("Name");
            return name == null || name.isBlank() ? null : new CardRules(fileNameNoExt, values, List.copyOf(keywords),
                    List.copyOf(abilities), List.copyOf(tokens));
        }
    }
}
