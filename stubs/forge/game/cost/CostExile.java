/* Plain stand-in for the Forge MTG engine's CostExile: only the members this mod calls. */
package forge.game.cost;

import forge.game.zone.ZoneType;

import java.util.ArrayList;
import java.util.List;

public class CostExile extends CostPart {
    /** The zones the exiled cards come from. */
    public List<ZoneType> from = new ArrayList<>();
    /** 1 when only the payer's own zones count. */
    public int zoneRestriction = 1;

    public CostExile(String amount, String type, String description) {
        super(amount, type, description);
    }
}
