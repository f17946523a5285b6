/* Plain stand-in for the Forge MTG engine's PhaseHandler: only the members this mod calls. */
package forge.game.phase;

import forge.game.Game;
import forge.game.GameLogEntryType;
import forge.game.event.GameEventTurnBegan;
import forge.game.event.GameEventTurnPhase;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;

import java.util.List;

/**
 * Runs a game's turns: each seat in order takes a turn of every phase, drawing a card in its draw
 * phase (but for the first turn of the game), and in each phase every player gets priority once:
 * its controller chooses what to play, and plays it.
 */
public class PhaseHandler {
    private final Game game;
    private volatile int turn;
    private volatile PhaseType phase;
    private volatile Player playerTurn;

    public PhaseHandler(Game game) {
        this.game = game;
    }

    /** The number of the current turn; 0 before the first. */
    public int getTurn() {
        return turn;
    }

    public PhaseType getPhase() {
        return phase;
    }

    public Player getPlayerTurn() {
        return playerTurn;
    }

    /** Plays turns until the game is over. */
    public void mainLoop() {
        List<Player> players = game.getPlayers();
        for (int seat = 0; !game.isGameOver(); seat = (seat + 1) % players.size()) {
            Player active = players.get(seat);
            if (active.hasLost()) continue;
            turn++;
            playerTurn = active;
            game.getGameLog().add(GameLogEntryType.TURN, "Turn " + turn + " (" + active.getName() + ")", null);
            game.fireEvent(new GameEventTurnBegan(active.getView(), turn));
            for (PhaseType p : PhaseType.values()) {
                if (game.isGameOver() || active.hasLost()) break;
                phase = p;
                game.getGameLog().add(GameLogEntryType.PHASE, active.getName() + ": " + p.nameForUi, null);
                game.fireEvent(new GameEventTurnPhase(active.getView(), p, ""));
                if (p == PhaseType.DRAW && turn > 1) active.drawCard();
                for (int i = 0; i < players.size() && !game.isGameOver(); i++) {
                    Player next = players.get((seat + i) % players.size());
                    if (next.hasLost()) continue;
                    List<SpellAbility> chosen = next.getController().chooseSpellAbilityToPlay();
                    if (chosen != null) for (SpellAbility sa : chosen) next.getController().playChosenSpellAbility(sa);
                }
            }
        }
    }
}
