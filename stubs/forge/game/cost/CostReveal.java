/* Plain stand-in for the Forge MTG engine's CostReveal: only the members this mod calls. */
package forge.game.cost;

import forge.game.zone.ZoneType;

import java.util.List;

public class CostReveal extends CostPart {
    public CostReveal(String amount, String type, String description) {
        super(amount, type, description);
    }

    /** Plain: cards are revealed from the hand. */
    public List<ZoneType> getRevealFrom() {
        return List.of(ZoneType.Hand);
    }
}
