/* Plain stand-in for the Forge MTG engine's GameType: only the members this mod calls. */
package forge.game;

public enum GameType {
    Constructed, Commander
}
