/* Plain stand-in for the Forge MTG engine's ICardFace: only the members this mod calls. */
package forge.card;

/** One face of a card as its script gives it. */
public interface ICardFace {
    CardType getType();
}
