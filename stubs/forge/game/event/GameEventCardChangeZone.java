/* Plain stand-in for the Forge MTG engine's GameEventCardChangeZone: only the members this mod calls. */
package forge.game.event;

import forge.game.card.CardView;
import forge.game.zone.ZoneView;

/** A card moved from one zone to another. */
public record GameEventCardChangeZone(CardView card, ZoneView from, ZoneView to) implements GameEvent {
}
