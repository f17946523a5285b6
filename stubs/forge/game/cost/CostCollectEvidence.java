/* Plain stand-in for the Forge MTG engine's CostCollectEvidence: only the members this mod calls. */
package forge.game.cost;

public class CostCollectEvidence extends CostPart {
    public CostCollectEvidence(String amount, String type, String description) {
        super(amount, type, description);
    }
}
