/* Plain stand-in for the Forge MTG engine's CostBlight: only the members this mod calls. */
package forge.game.cost;

import forge.game.card.CounterType;

/** Putting -1/-1 counters on a creature the payer controls. */
public class CostBlight extends CostPutCounter {
    public CostBlight(String amount) {
        super(amount, new CounterType("M1M1", false), "Creature.YouCtrl", "a creature you control");
    }

    @Override
    public <T> T accept(ICostVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
