/* Plain stand-in for the Forge MTG engine's CostTapType: only the members this mod calls. */
package forge.game.cost;

import forge.game.card.Card;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;

/** Tapping untapped permanents of a type. */
public class CostTapType extends CostPart {
    /** Whether the ability's own card may be one of those tapped: not when the cost taps it already. */
    public boolean canTapSource;

    public CostTapType(String amount, String type, String description, boolean costHasTapSource) {
        super(amount, type, description);
        this.canTapSource = !costHasTapSource;
    }

    @Override
    public <T> T accept(ICostVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean payAsDecided(Player payer, PaymentDecision pd, SpellAbility sa, boolean effect) {
        for (Card c : pd.cards) c.setTapped(true);
        return true;
    }
}
