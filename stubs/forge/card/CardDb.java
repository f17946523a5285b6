/* Plain stand-in for the Forge MTG engine's CardDb: only the members this mod calls. */
package forge.card;

import forge.item.PaperCard;

import java.util.Map;
import java.util.TreeMap;

/** The cards read from the script folders, by name (any case), each with one printing from the editions. */
public final class CardDb {
    private final Map<String, CardRules> faces = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, PaperCard> cards = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** latestArt picks a card's newest printing, otherwise its oldest. */
    public CardDb(Iterable<CardRules> rules, CardEdition.Collection editions, boolean latestArt) {
        Map<String, String[]> printing = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (CardEdition e : editions.getOrderedEditions()) {
            for (CardEdition.EditionEntry entry : e.getCards()) {
                String[] at = {e.getCode(), entry.collectorNumber()};
                if (latestArt) printing.put(entry.name(), at);
                else printing.putIfAbsent(entry.name(), at);
            }
        }
        for (CardRules r : rules) {
            faces.putIfAbsent(r.getName(), r);
            String[] at = printing.getOrDefault(r.getName(), new String[] {"", ""});
            cards.putIfAbsent(r.getName(), new PaperCard(r, at[0], CardRarity.Common, at[1]));
        }
    }

    /** The card of that name, or null when there is none. */
    public PaperCard getCard(String name) {
        return name == null ? null : cards.get(name);
    }

    /** The card face of that name, or null when there is none. */
    public ICardFace getFaceByName(String name) {
        return name == null ? null : faces.get(name);
    }
}
