/* Plain stand-in for the Forge MTG engine's AI player controller: only what a seat's controller needs. */
package forge.ai;

import forge.game.Game;
import forge.game.GameLogEntryType;
import forge.game.card.Card;
import forge.game.event.GameEventCardChangeZone;
import forge.game.phase.PhaseType;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;
import forge.game.zone.ZoneView;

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

    /**
     * Plays the spell: plain, no cost or timing is checked, and its card goes from its player's hand
     * onto the battlefield, or into the graveyard when it is an instant or sorcery, logged and
     * posted as a move. False when the card is not in hand.
     */
    public boolean playSpellAbility(SpellAbility sa) {
        Card card = sa.getHostCard();
        if (!card.isInZone(ZoneType.Hand)) return false;
        ZoneType to = card.getType().hasType("Instant") || card.getType().hasType("Sorcery") ? ZoneType.Graveyard : ZoneType.Battlefield;
        card.getController().addToZone(to, card);
        game.getGameLog().add(card.isLand() ? GameLogEntryType.LAND : GameLogEntryType.STACK_ADD,
                player.getName() + (card.isLand() ? " played " : " cast ") + card.getName(), card.getView());
        game.fireEvent(new GameEventCardChangeZone(card.getView(), new ZoneView(ZoneType.Hand), new ZoneView(to)));
        return true;
    }

    /** Decides how this player pays the parts of a cost for that spell or ability. */
    public AiCostDecision costDecision(Player payer, SpellAbility sa, boolean effect) {
        return new AiCostDecision(payer, sa, effect);
    }
}
