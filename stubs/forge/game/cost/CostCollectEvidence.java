/* Plain stand-in for the Forge MTG engine's CostCollectEvidence: only the members this mod calls. */
package forge.game.cost;

import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;

/** Collecting evidence: exiling cards from the graveyard with at least that total mana value. */
public class CostCollectEvidence extends CostPart {
    public CostCollectEvidence(String amount) {
        super(amount, "Card", null);
    }

    @Override
    public <T> T accept(ICostVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean payAsDecided(Player payer, PaymentDecision pd, SpellAbility sa, boolean effect) {
        return moveTo(ZoneType.Exile, payer, pd, sa);
    }
}
