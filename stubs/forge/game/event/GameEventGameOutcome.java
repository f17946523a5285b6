/* Plain stand-in for the Forge MTG engine's GameEventGameOutcome: only the members this mod calls. */
package forge.game.event;

/** The game is over and its outcome is set. */
public record GameEventGameOutcome() implements GameEvent {
}
