/* Plain stand-in for the Forge MTG engine's GameEventCardAttachment: only the members this mod calls. */
package forge.game.event;

import forge.game.GameEntityView;
import forge.game.card.CardView;

/** A card was attached to a card or a player, or unattached (null target). */
public record GameEventCardAttachment(CardView equipment, GameEntityView newTarget) implements GameEvent {
}
