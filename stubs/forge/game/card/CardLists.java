/* Plain stand-in for the Forge MTG engine's CardLists: only the members this mod calls. */
package forge.game.card;

import forge.game.player.Player;
import forge.game.spellability.SpellAbility;

import java.util.function.Predicate;

public final class CardLists {
    private CardLists() {}

    /**
     * The cards that match any restriction. Plain: a restriction is read only up to its first "."
     * or "+": "Card" and "Permanent" match every card, any other word a card whose type line holds it.
     */
    public static CardCollection getValidCards(CardCollectionView cards, String[] restrictions, Player activator,
            Card source, SpellAbility sa) {
        return filter(cards, c -> {
            for (String r : restrictions) {
                String word = r.strip().split("[.+]", 2)[0];
                if (word.equals("Card") || word.equals("Permanent") || c.getType().hasType(word)) return true;
            }
            return false;
        });
    }

    public static CardCollection filter(CardCollectionView cards, Predicate<Card> test) {
        CardCollection out = new CardCollection();
        for (Card c : cards) if (test.test(c)) out.add(c);
        return out;
    }

    public static int getTotalPower(CardCollection cards, SpellAbility sa) {
        int total = 0;
        for (Card c : cards) total += c.getNetPower();
        return total;
    }

    public static int getTotalCMC(CardCollectionView cards) {
        int total = 0;
        for (Card c : cards) total += c.getCMC();
        return total;
    }
}
