/* Plain stand-in for the Forge MTG engine's CostTapType: only the members this mod calls. */
package forge.game.cost;

public class CostTapType extends CostPart {
    /** Whether the ability's own card may be one of those tapped. */
    public boolean canTapSource;

    public CostTapType(String amount, String type, String description) {
        super(amount, type, description);
    }
}
