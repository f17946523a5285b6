/* Plain stand-in for the Forge MTG engine's GameEventAttackersDeclared: only the members this mod calls. */
package forge.game.event;

import com.google.common.collect.Multimap;
import forge.game.GameEntityView;
import forge.game.card.CardView;

/** Attackers were declared, by what each attacks. */
public record GameEventAttackersDeclared(Multimap<GameEntityView, CardView> attackersMap) implements GameEvent {
}
