/* Plain stand-in for the Forge MTG engine's CostReveal: only the members this mod calls. */
package forge.game.cost;

import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;

import java.util.List;

/** Revealing cards: they are shown and stay where they are. */
public class CostReveal extends CostPart {
    public CostReveal(String amount, String type, String description) {
        super(amount, type, description);
    }

    /** Plain: cards are revealed from the hand. */
    public List<ZoneType> getRevealFrom() {
        return List.of(ZoneType.Hand);
    }

    @Override
    public <T> T accept(ICostVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean payAsDecided(Player payer, PaymentDecision pd, SpellAbility sa, boolean effect) {
        return true;
    }
}
