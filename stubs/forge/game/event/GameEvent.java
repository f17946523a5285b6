/* Plain stand-in for the Forge MTG engine's GameEvent: only the members this mod calls. */
package forge.game.event;

/** Something that happened in a game, posted to the game's subscribers on the game thread. */
public interface GameEvent {
}
