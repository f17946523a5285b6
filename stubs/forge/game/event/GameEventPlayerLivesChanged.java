/* Plain stand-in for the Forge MTG engine's GameEventPlayerLivesChanged: only the members this mod calls. */
package forge.game.event;

import forge.game.player.PlayerView;

/** A player's life total changed. */
public record GameEventPlayerLivesChanged(PlayerView player, int newLives) implements GameEvent {
}
