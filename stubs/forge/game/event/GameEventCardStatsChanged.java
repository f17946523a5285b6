/* Plain stand-in for the Forge MTG engine's GameEventCardStatsChanged: only the members this mod calls. */
package forge.game.event;

import forge.game.card.CardView;

import java.util.Collection;

/** The power, toughness or abilities of these cards changed. */
public record GameEventCardStatsChanged(Collection<CardView> cards) implements GameEvent {
}
