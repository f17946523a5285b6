/* Plain stand-in for the Forge MTG engine's LobbyPlayer: only the members this mod calls. */
package forge;

import forge.ai.PlayerControllerAi;
import forge.game.Game;
import forge.game.player.Player;

/** Someone who takes a seat in a match; in each game it hands its in-game player a controller. */
public abstract class LobbyPlayer {
    private final String name;

    protected LobbyPlayer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The controller that makes the decisions of this seat's player in that game. */
    public abstract PlayerControllerAi createController(Game game, Player player);
}
