/* Plain stand-in for the Forge MTG engine's CardTypeView: only the members this mod calls. */
package forge.card;

/** A card's type line; toString() gives it as written. */
public interface CardTypeView {
    boolean isCreature();

    /** Whether the line holds this word, e.g. "Land". */
    boolean hasType(String word);
}
