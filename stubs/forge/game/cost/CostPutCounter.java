/* Plain stand-in for the Forge MTG engine's CostPutCounter: only the members this mod calls. */
package forge.game.cost;

import forge.game.card.CounterType;

public class CostPutCounter extends CostPart {
    private final CounterType counter;

    public CostPutCounter(String amount, CounterType counter, String type, String description) {
        super(amount, type, description);
        this.counter = counter;
    }

    public CounterType getCounter() {
        return counter;
    }
}
