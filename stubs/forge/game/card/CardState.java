/* Plain stand-in for the Forge MTG engine's CardState: only the members this mod calls. */
package forge.game.card;

import forge.card.CardRules;

/** One face of a card: the script's face and the set it was printed in. */
public class CardState {
    final Card card;
    final CardRules rules;
    private final String setCode;
    private final CardView.CardStateView view;

    CardState(Card card, CardRules rules, String setCode) {
        this.card = card;
        this.rules = rules;
        this.setCode = setCode;
        this.view = new CardView.CardStateView(this);
    }

    public String getName() {
        return rules.getName();
    }

    public String getSetCode() {
        return setCode;
    }

    public CardView.CardStateView getView() {
        return view;
    }
}
