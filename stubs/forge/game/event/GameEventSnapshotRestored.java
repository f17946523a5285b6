/* Plain stand-in for the Forge MTG engine's GameEventSnapshotRestored: only the members this mod calls. */
package forge.game.event;

/** The game was rolled back to an earlier state. */
public record GameEventSnapshotRestored() implements GameEvent {
}
