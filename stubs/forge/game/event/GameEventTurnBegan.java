/* Plain stand-in for the Forge MTG engine's GameEventTurnBegan: only the members this mod calls. */
package forge.game.event;

import forge.game.player.PlayerView;

/** A turn began. */
public record GameEventTurnBegan(PlayerView turnOwner, int turnNumber) implements GameEvent {
}
