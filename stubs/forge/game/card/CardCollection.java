/* Plain stand-in for the Forge MTG engine's CardCollection: only the members this mod calls. */
package forge.game.card;

import java.util.ArrayList;

/** A mutable list of cards that is also a {@link CardCollectionView}. */
public class CardCollection extends ArrayList<Card> implements CardCollectionView {
    public CardCollection() {
    }

    public CardCollection(Iterable<? extends Card> cards) {
        for (Card c : cards) add(c);
    }
}
