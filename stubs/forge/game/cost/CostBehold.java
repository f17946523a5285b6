/* Plain stand-in for the Forge MTG engine's CostBehold: only the members this mod calls. */
package forge.game.cost;

import forge.game.zone.ZoneType;

import java.util.List;

public class CostBehold extends CostPart {
    public CostBehold(String amount, String type, String description) {
        super(amount, type, description);
    }

    /** A beheld card comes from the hand or the battlefield. */
    public List<ZoneType> getRevealFrom() {
        return List.of(ZoneType.Hand, ZoneType.Battlefield);
    }
}
