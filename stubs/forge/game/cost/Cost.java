/* Plain stand-in for the Forge MTG engine's Cost: only the members this mod calls. */
package forge.game.cost;

import forge.game.card.CounterType;
import forge.game.zone.ZoneType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The whole cost of a spell or ability, read from its script's Cost$ text ("1 R Discard<1/Card>"),
 * a part a word: Discard, Sac, Exile, ExileFromHand, ExileFromGrave, tapXType, Return, Reveal,
 * Behold and BeholdExile (each <amount/type/description>), AddCounter<amount/counter/type/description>,
 * Blight<amount> and CollectEvidence<amount>. "Mandatory" makes it a cost that may not be
 * declined. Plain: mana and every other kind of part are left out, and so are never paid.
 */
public class Cost {
    /** A word of the text: one with its <...>, spaces in it and all, or one without. */
    private static final Pattern PART = Pattern.compile("[^\\s<]*<[^>]*>|\\S+");

    private final List<CostPart> costParts = new ArrayList<>();
    private boolean isMandatory;

    public Cost(String parse, boolean bAbility) {
        boolean tapCost = Arrays.asList(parse.split("\\s+")).contains("T");
        Matcher m = PART.matcher(parse);
        while (m.find()) {
            if (m.group().equals("Mandatory")) isMandatory = true;
            CostPart part = parseCostPart(m.group(), tapCost);
            if (part != null) costParts.add(part);
        }
    }

    private static CostPart parseCostPart(String parse, boolean tapCost) {
        int open = parse.indexOf('<');
        if (open < 0 || !parse.endsWith(">")) return null;
        String kind = parse.substring(0, open);
        String[] s = parse.substring(open + 1, parse.length() - 1).split("/", kind.equals("AddCounter") ? 4 : 3);
        String amount = s[0], type = s.length > 1 ? s[1] : null, description = s.length > 2 ? s[2] : null;
        return switch (kind) {
            case "Discard" -> new CostDiscard(amount, type, description);
            case "Sac" -> new CostSacrifice(amount, type, description);
            case "Exile" -> new CostExile(amount, type, description, ZoneType.Battlefield);
            case "ExileFromHand" -> new CostExile(amount, type, description, ZoneType.Hand);
            case "ExileFromGrave" -> new CostExile(amount, type, description, ZoneType.Graveyard);
            case "tapXType" -> new CostTapType(amount, type, description, tapCost);
            case "Return" -> new CostReturn(amount, type, description);
            case "Reveal" -> new CostReveal(amount, type, description);
            case "Behold" -> new CostBehold(amount, type, description);
            case "BeholdExile" -> new CostBeholdExile(amount, type, description);
            case "AddCounter" -> new CostPutCounter(amount, new CounterType(type, false),
                    s.length > 2 ? s[2] : "CARDNAME", s.length > 3 ? s[3] : null);
            case "Blight" -> new CostBlight(amount);
            case "CollectEvidence" -> new CostCollectEvidence(amount);
            default -> null;
        };
    }

    public final List<CostPart> getCostParts() {
        return costParts;
    }

    public final boolean isMandatory() {
        return isMandatory;
    }
}
