/* Plain stand-in for the Forge MTG engine's CardCollectionView: only the members this mod calls. */
package forge.game.card;

/** A read-only run of cards. */
public interface CardCollectionView extends Iterable<Card> {
    int size();
}
