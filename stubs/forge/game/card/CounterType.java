/* Plain stand-in for the Forge MTG engine's CounterType: only the members this mod calls. */
package forge.game.card;

/** A kind of counter, e.g. "P1P1", or a keyword counter such as "Flying". */
public record CounterType(String name, boolean isKeywordCounter) {
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
