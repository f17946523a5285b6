/* Plain stand-in for the Forge MTG engine's Cost: only the members this mod calls. */
package forge.game.cost;

/** The whole cost of an ability; an optional one may be declined. */
public class Cost {
    private final boolean mandatory;

    public Cost(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
