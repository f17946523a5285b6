/* Plain stand-in for the Forge MTG engine's GameEventCardCounters: only the members this mod calls. */
package forge.game.event;

import forge.game.card.CardView;

/** The counters on a card changed. */
public record GameEventCardCounters(CardView card) implements GameEvent {
}
