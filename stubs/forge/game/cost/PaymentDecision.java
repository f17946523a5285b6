/* Plain stand-in for the Forge MTG engine's PaymentDecision: only the members this mod calls. */
package forge.game.cost;

import forge.game.card.Card;
import forge.game.card.CardCollection;

/** How a cost part is paid: a number, or the cards chosen. */
public class PaymentDecision {
    public final int number;
    public final CardCollection cards;

    private PaymentDecision(int number, CardCollection cards) {
        this.number = number;
        this.cards = cards;
    }

    public static PaymentDecision number(int n) {
        return new PaymentDecision(n, new CardCollection());
    }

    public static PaymentDecision card(Iterable<? extends Card> chosen) {
        CardCollection cards = new CardCollection(chosen);
        return new PaymentDecision(cards.size(), cards);
    }
}
