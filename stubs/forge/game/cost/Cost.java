/* Plain stand-in for the Forge MTG engine's Cost: only the members this mod calls. */
package forge.game.cost;

/** The whole cost of an ability; an optional one may be declined. Plain: no play here has a cost. */
public class Cost {
    public boolean isMandatory() {
        return false;
    }
}
