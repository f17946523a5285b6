/* Plain stand-in for the Forge MTG engine's GameEventTurnPhase: only the members this mod calls. */
package forge.game.event;

import forge.game.phase.PhaseType;
import forge.game.player.PlayerView;

/** A phase of the turn began. */
public record GameEventTurnPhase(PlayerView playerTurn, PhaseType phase, String phaseDesc) implements GameEvent {
}
