/* Plain stand-in for the Forge MTG engine's Match: only the members this mod calls. */
package forge.game;

import forge.game.player.RegisteredPlayer;

import java.util.List;

/** The seats and rules of a match under a title; it makes the games and plays them. */
public class Match {
    private final GameRules rules;
    private final List<RegisteredPlayer> players;
    private final String title;

    public Match(GameRules rules, List<RegisteredPlayer> players, String title) {
        this.rules = rules;
        this.players = List.copyOf(players);
        this.title = title;
    }

    public GameRules getRules() {
        return rules;
    }

    public List<RegisteredPlayer> getPlayers() {
        return players;
    }

    public String getTitle() {
        return title;
    }

    /** A new game with every seat's player, deck and starting cards in place. */
    public Game createGame() {
        return new Game(this);
    }

    /** Plays the game on this thread and returns once it is over. */
    public void startGame(Game game) {
        game.play();
    }
}
