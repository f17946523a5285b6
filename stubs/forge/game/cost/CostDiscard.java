/* Plain stand-in for the Forge MTG engine's CostDiscard: only the members this mod calls. */
package forge.game.cost;

public class CostDiscard extends CostPart {
    public CostDiscard(String amount, String type, String description) {
        super(amount, type, description);
    }
}
