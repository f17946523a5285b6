/* Plain stand-in for the Forge MTG engine's CostBlight: only the members this mod calls. */
package forge.game.cost;

import forge.game.card.CounterType;

/** Putting -1/-1 counters on a creature the payer controls. */
public class CostBlight extends CostPutCounter {
    public CostBlight(String amount, String type, String description) {
        super(amount, new CounterType("-1/-1", false), type, description);
    }
}
