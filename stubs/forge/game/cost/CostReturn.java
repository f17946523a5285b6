/* Plain stand-in for the Forge MTG engine's CostReturn: only the members this mod calls. */
package forge.game.cost;

public class CostReturn extends CostPart {
    public CostReturn(String amount, String type, String description) {
        super(amount, type, description);
    }
}
