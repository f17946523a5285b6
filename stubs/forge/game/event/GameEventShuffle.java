/* Plain stand-in for the Forge MTG engine's GameEventShuffle: only the members this mod calls. */
package forge.game.event;

import forge.game.player.PlayerView;

/** A player shuffled their library. */
public record GameEventShuffle(PlayerView player) implements GameEvent {
}
