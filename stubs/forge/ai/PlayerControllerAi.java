/* Plain stand-in for the Forge MTG engine's AI player controller: only what a seat's controller needs. */
package forge.ai;

import forge.LobbyPlayer;
import forge.StaticData;
import forge.card.CardRules;
import forge.game.Game;
import forge.game.GameLogEntryType;
import forge.game.card.Card;
import forge.game.card.CardCollection;
import forge.game.card.CardFactory;
import forge.game.event.GameEventLandPlayed;
import forge.game.event.GameEventSpellAbilityCast;
import forge.game.phase.PhaseHandler;
import forge.game.phase.PhaseType;
import forge.game.player.Player;
import forge.game.player.PlayerController;
import forge.game.spellability.SpellAbility;
import forge.game.spellability.SpellAbilityView;
import forge.game.spellability.StackItemView;
import forge.game.zone.ZoneType;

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
     * Plays the spell: plain, no cost or timing is checked. A land goes from its player's hand onto
     * the battlefield; any other card is cast from its hand, or a commander from the command zone,
     * then goes onto the battlefield, or into the graveyard when it is an instant or sorcery. Each
     * token the card's script names is then made on the battlefield. Logged and posted as a play and
     * as moves. False when the card may not be played now (see Card.getAllPossibleAbilities).
     */
    @Override
    public boolean playChosenSpellAbility(SpellAbility sa) {
        Card card = sa.getHostCard();
        Player owner = card.getController();
        if (card.getAllPossibleAbilities(player, true).isEmpty()) return false;
        ZoneType from = card.isInZone(ZoneType.Command) ? ZoneType.Command : ZoneType.Hand;
        if (card.isLand()) {
            player.addLandPlayedThisTurn();
            getGame().getGameLog().add(GameLogEntryType.LAND, player.getName() + " played " + card.getName(), card.getView());
            owner.move(card, from, ZoneType.Battlefield);
            getGame().fireEvent(new GameEventLandPlayed());
        } else {
            getGame().getGameLog().add(GameLogEntryType.STACK_ADD, player.getName() + " cast " + card.getName(), card.getView());
            getGame().fireEvent(new GameEventSpellAbilityCast(new SpellAbilityView(card.getView(), true),
                    new StackItemView(card.getView(), player.getView(), card.getView().getText(), false)));
            boolean spell = card.getType().hasType("Instant") || card.getType().hasType("Sorcery");
            owner.move(card, from, spell ? ZoneType.Graveyard : ZoneType.Battlefield);
        }
        for (String script : card.getPaperCard().getRules().getTokens()) {
            CardRules token = StaticData.instance().getTokenScript(script);
            if (token != null) owner.move(CardFactory.makeToken(token, owner, getGame()), null, ZoneType.Battlefield);
        }
        return true;
    }
}
