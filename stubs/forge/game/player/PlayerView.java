/* Plain stand-in for the Forge MTG engine's PlayerView: only the members this mod calls. */
package forge.game.player;

import forge.game.GameEntityView;

/** What players see of a player; it reads the live player. */
public class PlayerView implements GameEntityView {
    private final Player player;

    PlayerView(Player player) {
        this.player = player;
    }

    @Override
    public int getId() {
        return player.getId();
    }
}
