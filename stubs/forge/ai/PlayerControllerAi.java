/* Plain stand-in for the Forge MTG engine's AI player controller: only what a seat's controller needs. */
package forge.ai;

import forge.StaticData;
import forge.card.CardRules;
import forge.game.Game;
import forge.game.GameLogEntryType;
import forge.game.card.Card;
import forge.game.card.CardCollection;
import forge.game.card.CardFactory;
import forge.game.cost.Cost;
import forge.game.event.GameEventLandPlayed;
import forge.game.event.GameEventSpellAbilityCast;
import forge.game.phase.PhaseType;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.spellability.SpellAbilityView;
import forge.game.spellability.StackItemView;
import forge.game.zone.ZoneType;

/**
 * Makes one player's decisions. The game gives each player priority once in every phase, in turn
 * order from the active player; a subclass overrides {@link #takePriority} to decide for itself.
 */
public class PlayerControllerAi {
    private final Game game;
    private final Player player;
    /** The turn this player played a land in; a land is played once a turn. */
    private int landTurn = -1;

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

    /** This player has priority in that phase; in its own main phases the AI plays the first card of its hand it may play. */
    public void takePriority(PhaseType phase) {
        if ((phase != PhaseType.MAIN1 && phase != PhaseType.MAIN2) || game.getPhaseHandler().getPlayerTurn() != player) return;
        for (Card c : new CardCollection(player.getCardsIn(ZoneType.Hand))) {
            if (playSpellAbility(new SpellAbility(c, player, new Cost(true), false))) return;
        }
    }

    /**
     * Plays the spell: plain, no cost or timing is checked, but a land only once a turn. A land goes
     * from its player's hand onto the battlefield; any other card is cast, then goes onto the
     * battlefield, or into the graveyard when it is an instant or sorcery. Each token the card's
     * script names is then made on the battlefield. Logged and posted as a play and as moves.
     * False when the card is not in hand or is a second land in the turn.
     */
    public boolean playSpellAbility(SpellAbility sa) {
        Card card = sa.getHostCard();
        Player owner = card.getController();
        int turn = game.getPhaseHandler().getTurn();
        if (!card.isInZone(ZoneType.Hand) || card.isLand() && landTurn == turn) return false;
        if (card.isLand()) {
            landTurn = turn;
            game.getGameLog().add(GameLogEntryType.LAND, player.getName() + " played " + card.getName(), card.getView());
            owner.move(card, ZoneType.Hand, ZoneType.Battlefield);
            game.fireEvent(new GameEventLandPlayed());
        } else {
            game.getGameLog().add(GameLogEntryType.STACK_ADD, player.getName() + " cast " + card.getName(), card.getView());
            game.fireEvent(new GameEventSpellAbilityCast(new SpellAbilityView(card.getView(), true),
                    new StackItemView(card.getView(), player.getView(), card.getView().getText(), false)));
            boolean spell = card.getType().hasType("Instant") || card.getType().hasType("Sorcery");
            owner.move(card, ZoneType.Hand, spell ? ZoneType.Graveyard : ZoneType.Battlefield);
        }
        for (String script : card.getPaperCard().getRules().getTokens()) {
            CardRules token = StaticData.instance().getTokenScript(script);
            if (token != null) owner.move(CardFactory.makeToken(token, owner, game), null, ZoneType.Battlefield);
        }
        return true;
    }

    /** Decides how this player pays the parts of a cost for that spell or ability. */
    public AiCostDecision costDecision(Player payer, SpellAbility sa, boolean effect) {
        return new AiCostDecision(payer, sa, effect);
    }
}
