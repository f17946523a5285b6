/* Plain stand-in for the Forge MTG engine's GameEntityView: only the members this mod calls. */
package forge.game;

/** What players see of a card or a player. */
public interface GameEntityView {
    int getId();
}
