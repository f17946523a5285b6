/* Plain stand-in for the Forge MTG engine's PlayerController: only the members this mod calls. */
package forge.game.player;

import forge.LobbyPlayer;
import forge.game.Game;
import forge.game.card.Card;
import forge.game.spellability.SpellAbility;

import java.util.List;

/**
 * Makes one player's decisions. When the player has priority, the game asks it what to play, then
 * plays each of those.
 */
public abstract class PlayerController {
    private final Game game;
    protected final Player player;
    protected final LobbyPlayer lobbyPlayer;

    public PlayerController(Game game, Player p, LobbyPlayer lp) {
        this.game = game;
        this.player = p;
        this.lobbyPlayer = lp;
    }

    public Game getGame() {
        return game;
    }

    public Player getPlayer() {
        return player;
    }

    public LobbyPlayer getLobbyPlayer() {
        return lobbyPlayer;
    }

    /** The one of the card's plays this player chooses; plain: the first, null when there is none. */
    public final SpellAbility getAbilityToPlay(Card hostCard, List<SpellAbility> abilities) {
        return abilities.isEmpty() ? null : abilities.getFirst();
    }

    /** What this player plays while it has priority; null passes. */
    public abstract List<SpellAbility> chooseSpellAbilityToPlay();

    /** Plays the spell or ability; false when it was not played. */
    public abstract boolean playChosenSpellAbility(SpellAbility sa);
}
