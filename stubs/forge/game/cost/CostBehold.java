/* Plain stand-in for the Forge MTG engine's CostBehold: only the members this mod calls. */
package forge.game.cost;

import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;

import java.util.List;

/** Beholding cards: choosing them on the battlefield or revealing them from the hand; they stay where they are. */
public class CostBehold extends CostPart {
    public CostBehold(String amount, String type, String description) {
        super(amount, type, description);
    }

    /** A beheld card comes from the hand or the battlefield. */
    public List<ZoneType> getRevealFrom() {
        return List.of(ZoneType.Hand, ZoneType.Battlefield);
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
