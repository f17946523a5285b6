/* Plain stand-in for the Forge MTG engine's AI player controller: only what a seat's controller needs. */
package forge.ai;

import forge.LobbyPlayer;
import forge.game.Game;
import forge.game.GameLogEntryType;
import forge.game.card.Card;
import forge.game.card.CardCollection;
import forge.game.cost.Cost;
import forge.game.cost.CostPayment;
import forge.game.event.GameEventLandPlayed;
import forge.game.phase.PhaseHandler;
import forge.game.phase.PhaseType;
import forge.game.player.Player;
import forge.game.player.PlayerController;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;
import forge.util.collect.FCollectionView;

import java.util.List;

/**
 * Makes one player's decisions as the AI: in its own main phases it plays the first card of its
 * hand it may play; a subclass overrides {@link #chooseSpellAbilityToPlay} to decide for itself.
 */
public class PlayerControllerAi extends PlayerController {

    public PlayerControllerAi(Game game, Player p, LobbyPlayer lp) {
        super(game, p, lp);
    }

    @Override
    public List<SpellAbility> chooseSpellAbilityToPlay() {
        PhaseHandler ph = getGame().getPhaseHandler();
        if ((ph.getPhase() != PhaseType.MAIN1 && ph.getPhase() != PhaseType.MAIN2) || ph.getPlayerTurn() != player) return null;
        for (Card c : new CardCollection(player.getCardsIn(ZoneType.Hand))) {
            SpellAbility sa = getAbilityToPlay(c, c.getAllPossibleAbilities(player, true));
            if (sa != null) return List.of(sa);
        }
        return null;
    }

    /**
     * Plays the spell: plain, no timing is checked. A land goes from its player's hand onto the
     * battlefield, logged and posted as a play. Any other card, from its hand, or a commander from
     * the command zone, goes onto the stack and its cost is paid as the AI decides (see
     * AiCostDecision): then the spell goes on the stack (see MagicStack.add), or, unpaid, the card
     * goes back. False when the card may not be played now (see Card.getAllPossibleAbilities) or
     * its cost was not paid.
     */
    @Override
    public boolean playChosenSpellAbility(SpellAbility sa) {
        Card card = sa.getHostCard();
        if (card.getAllPossibleAbilities(player, true).isEmpty()) return false;
        Game game = getGame();
        if (card.isLand()) {
            player.addLandPlayedThisTurn();
            game.getGameLog().add(GameLogEntryType.LAND, player.getName() + " played " + card.getName(), card.getView());
            game.getAction().moveTo(ZoneType.Battlefield, card, sa, null);
            game.fireEvent(new GameEventLandPlayed());
            return true;
        }
        ZoneType from = card.getZone().getZoneType();
        sa.setHostCard(game.getAction().moveToStack(card, sa));
        boolean paid = new CostPayment(sa.getPayCosts(), sa).payComputerCosts(new AiCostDecision(player, sa, false));
        if (paid) game.getStack().add(sa);
        else game.getAction().moveTo(from, sa.getHostCard(), null, null);
        return paid;
    }

    /** Plain: the AI never pays a cost to prevent an effect. */
    public boolean payCostToPreventEffect(Cost cost, SpellAbility sa, boolean alreadyPaid, FCollectionView<Player> allPayers) {
        return false;
    }
}
