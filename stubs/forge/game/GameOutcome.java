/* Plain stand-in for the Forge MTG engine's GameOutcome: only the members this mod calls. */
package forge.game;

import forge.LobbyPlayer;

/** How a game ended: its winner (null for a draw) and its last turn. */
public class GameOutcome {
    private final LobbyPlayer winner;
    private final int lastTurn;

    public GameOutcome(LobbyPlayer winner, int lastTurn) {
        this.winner = winner;
        this.lastTurn = lastTurn;
    }

    public boolean isDraw() {
        return winner == null;
    }

    public LobbyPlayer getWinningLobbyPlayer() {
        return winner;
    }

    public int getLastTurnNumber() {
        return lastTurn;
    }
}
