/* Plain stand-in for the Forge MTG engine's CostBeholdExile: only the members this mod calls. */
package forge.game.cost;

public class CostBeholdExile extends CostBehold {
    public CostBeholdExile(String amount, String type, String description) {
        super(amount, type, description);
    }
}
