/* Plain stand-in for the Forge MTG engine's GameEventBlockersDeclared: only the members this mod calls. */
package forge.game.event;

import com.google.common.collect.Multimap;
import forge.game.GameEntityView;
import forge.game.card.CardView;

import java.util.Map;

/** Blockers were declared: per defender, each attacker with its blockers. */
public record GameEventBlockersDeclared(Map<GameEntityView, Multimap<CardView, CardView>> blockers) implements GameEvent {
}
