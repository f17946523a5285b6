/* Plain stand-in for the Forge MTG engine's CostBeholdExile: only the members this mod calls. */
package forge.game.cost;

import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;

/** Beholding cards and exiling them. */
public class CostBeholdExile extends CostBehold {
    public CostBeholdExile(String amount, String type, String description) {
        super(amount, type, description);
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
