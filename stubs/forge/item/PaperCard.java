/* Plain stand-in for the Forge MTG engine's PaperCard: only the members this mod calls. */
package forge.item;

import forge.card.CardRarity;
import forge.card.CardRules;

/** One printing of a card: its rules, set code and collector number (plain: rarity plays no part). */
public class PaperCard implements IPaperCard {
    private final CardRules rules;
    private final String edition;
    private final String collectorNumber;

    public PaperCard(CardRules rules, String edition, CardRarity rarity) {
        this(rules, edition, rarity, "");
    }

    public PaperCard(CardRules rules, String edition, CardRarity rarity, String collectorNumber) {
        this.rules = rules;
        this.edition = edition;
        this.collectorNumber = collectorNumber;
    }

    @Override
    public String getName() {
        return rules.getName();
    }

    public CardRules getRules() {
        return rules;
    }

    public String getEdition() {
        return edition;
    }

    public String getCollectorNumber() {
        return collectorNumber;
    }
}
