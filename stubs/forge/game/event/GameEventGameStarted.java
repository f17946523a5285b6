/* Plain stand-in for the Forge MTG engine's GameEventGameStarted: only the members this mod calls. */
package forge.game.event;

/** The game has begun; posted once, before the first turn. */
public record GameEventGameStarted() implements GameEvent {
}
