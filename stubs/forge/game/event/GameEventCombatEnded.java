/* Plain stand-in for the Forge MTG engine's GameEventCombatEnded: only the members this mod calls. */
package forge.game.event;

/** The current combat is over. */
public record GameEventCombatEnded() implements GameEvent {
}
