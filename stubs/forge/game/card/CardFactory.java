/* Plain stand-in for the Forge MTG engine's CardFactory: only the members this mod calls. */
package forge.game.card;

import forge.card.CardRarity;
import forge.card.CardRules;
import forge.game.Game;
import forge.game.player.Player;
import forge.item.PaperCard;

public final class CardFactory {
    private CardFactory() {}

    /** A new card for that printing; throws when its script lacks the type line every card needs. */
    public static Card getCard(PaperCard paper, Player owner, int id, Game game) {
        if (paper.getRules().getTypeLine() == null || paper.getRules().getTypeLine().isBlank()) {
            throw new IllegalArgumentException(paper.getName() + ": the script has no Types line");
        }
        return new Card(id, paper, owner, null);
    }

    /** A new token made from that token script, in no set. */
    public static Card makeToken(CardRules script, Player owner, Game game) {
        return new Card(game.nextCardId(), new PaperCard(script, "", CardRarity.Common), owner, script.getScriptName());
    }
}
