/* Plain stand-in for the Forge MTG engine's GameEventCardTapped: only the members this mod calls. */
package forge.game.event;

import forge.game.card.CardView;

/** A card was tapped or untapped. */
public record GameEventCardTapped(CardView card, boolean tapped) implements GameEvent {
}
