/* Plain stand-in for the Forge MTG engine's CostReturn: only the members this mod calls. */
package forge.game.cost;

import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;

/** Returning permanents to their owner's hand. */
public class CostReturn extends CostPart {
    public CostReturn(String amount, String type, String description) {
        super(amount, type, description);
    }

    @Override
    public <T> T accept(ICostVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean payAsDecided(Player payer, PaymentDecision pd, SpellAbility sa, boolean effect) {
        return moveTo(ZoneType.Hand, payer, pd, sa);
    }
}
