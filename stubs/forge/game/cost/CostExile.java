/* Plain stand-in for the Forge MTG engine's CostExile: only the members this mod calls. */
package forge.game.cost;

import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;

import java.util.ArrayList;
import java.util.List;

/** Exiling cards from a zone. */
public class CostExile extends CostPart {
    /** The zones the exiled cards come from. */
    public List<ZoneType> from = new ArrayList<>();
    /** 1 when only the payer's own zones count. */
    public int zoneRestriction = 1;

    public CostExile(String amount, String type, String description, ZoneType from) {
        super(amount, type, description);
        this.from.add(from);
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
