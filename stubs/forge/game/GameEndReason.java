/* Plain stand-in for the Forge MTG engine's GameEndReason: only the members this mod calls. */
package forge.game;

public enum GameEndReason {
    Draw
}
