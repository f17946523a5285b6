/* Plain stand-in for the Forge MTG engine's AI player controller: only what a seat's controller needs. */
package forge.ai;

import forge.game.Game;
import forge.game.phase.PhaseType;
import forge.game.player.Player;

/**
 * Makes one player's decisions. The game gives each player priority once in every phase, in turn
 * order from the active player; a subclass overrides {@link #takePriority} to decide for itself.
 */
public class PlayerControllerAi {
    private final Game game;
    private final Player player;

    public PlayerControllerAi(Game game, Player player) {
        this.game = game;
        this.player = player;
    }

    public Game getGame() {
        return game;
    }

    public Player getPlayer() {
        return player;
    }

    /** This player has priority in that phase; plain: there is nothing to play, so the AI passes. */
    public void takePriority(PhaseType phase) {
    }
}
