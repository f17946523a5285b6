/* Plain stand-in for the Forge MTG engine's CostSacrifice: only the members this mod calls. */
package forge.game.cost;

public class CostSacrifice extends CostPart {
    public CostSacrifice(String amount, String type, String description) {
        super(amount, type, description);
    }
}
