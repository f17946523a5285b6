/* Plain stand-in for the Forge MTG engine's GameEventLandPlayed: only the members this mod calls. */
package forge.game.event;

/** A land was played. */
public record GameEventLandPlayed() implements GameEvent {
}
