/*
 * The decisions of a human seat, put to the person as prompts through the session. In its own main
 * phases the seat has priority until it passes: it plays a card from its hand or casts its
 * commander from the command zone, passes, or passes to the end of the turn. The seat's own costs
 * are paid through costDecision, a PromptCostDecision, which chooses a cost's cards through pick:
 * when it casts a spell, as Forge's AI casts one (ComputerUtil.handlePlayingSpellAbility), and when
 * Forge asks it to pay a cost for an effect. A concession, which wakes a pending prompt with a pass,
 * makes the player leave the game at its next priority. Every other decision stays with the AI
 * controller this extends.
 */
package com.renbefen.mc.engine.forge;

import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.duel.Prompt;

import forge.LobbyPlayer;
import forge.ai.AiCostDecision;
import forge.ai.PlayerControllerAi;
import forge.game.Game;
import forge.game.card.Card;
import forge.game.card.CardCollection;
import forge.game.cost.Cost;
import forge.game.cost.CostPayment;
import forge.game.phase.PhaseHandler;
import forge.game.phase.PhaseType;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;
import forge.util.collect.FCollectionView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

/** A human seat's player: priority and card choices as prompts, the rest as the AI decides. */
final class HumanController extends PlayerControllerAi {

    private final ForgeSession session;
    private final int seat;
    /** The turn the seat passed to its end with END_TURN; it is not asked again in that turn. */
    private int passedTurn = -1;

    HumanController(Game game, Player player, LobbyPlayer lobbyPlayer, ForgeSession session, int seat) {
        super(game, player, lobbyPlayer);
        this.session = session;
        this.seat = seat;
    }

    /** Plays what the person chooses until they pass, then passes (null). */
    @Override
    public List<SpellAbility> chooseSpellAbilityToPlay() {
        PhaseHandler ph = session.game().getPhaseHandler();
        PhaseType phase = ph.getPhase();
        boolean passed = false;
        while (!passed && !session.conceded(seat) && ph.getPlayerTurn() == getPlayer()
                && ph.getTurn() != passedTurn && (phase == PhaseType.MAIN1 || phase == PhaseType.MAIN2)) {
            List<Card> cards = new CardCollection(getPlayer().getCardsIn(List.of(ZoneType.Hand, ZoneType.Command)));
            Prompt.Answer a = session.ask(seat, new Prompt(Prompt.Kind.PRIORITY, phase.nameForUi + ": play a card or pass",
                    options(cards), 0, 1, EnumSet.of(Prompt.Button.PASS, Prompt.Button.END_TURN)).withContext(context()));
            if (a.button() == Prompt.Button.END_TURN) passedTurn = ph.getTurn();
            else if (a.button() == Prompt.Button.CONFIRM && !a.chosen().isEmpty()) play(chosen(cards, a).getFirst());
            else passed = true;
        }
        if (session.conceded(seat)) getPlayer().concede();
        return null;
    }

    private void play(Card card) {
        SpellAbility sa = getAbilityToPlay(card, card.getAllPossibleAbilities(getPlayer(), true));
        if (sa == null || !playChosenSpellAbility(sa)) {
            session.tell(seat, "You can't play " + card.getName() + " now.");
        } else if (card.isLand()) {
            // a land uses no stack, so no cast reaches the others: show it to them here
            session.flash(seat, ForgeSession.ref(card), "played");
        }
    }

    /**
     * Plays a land as the AI controller does. Casts any other card as Forge's AI does, but pays
     * through costDecision: the card goes onto the stack, its cost is paid with the cards the person
     * picks, and the spell goes on the stack; unpaid (declined, or no cards to pay with), the card
     * goes back to the zone it was cast from.
     */
    @Override
    public boolean playChosenSpellAbility(SpellAbility sa) {
        Card card = sa.getHostCard();
        if (card.isLand()) return super.playChosenSpellAbility(sa);
        Game game = getGame();
        ZoneType from = card.getZone().getZoneType();
        sa.setHostCard(game.getAction().moveToStack(card, sa));
        if (new CostPayment(sa.getPayCosts(), sa).payComputerCosts(costDecision(player, sa, false))) {
            game.getStack().add(sa);
            return true;
        }
        game.getAction().moveTo(from, sa.getHostCard(), null, null);
        return false;
    }

    /** A cost Forge asks the seat to pay for an effect, paid with the cards the person picks. */
    @Override
    public boolean payCostToPreventEffect(Cost cost, SpellAbility sa, boolean alreadyPaid, FCollectionView<Player> allPayers) {
        return new CostPayment(cost, sa).payComputerCosts(costDecision(player, sa, true));
    }

    /** The cost decisions of this seat, which prompt the person for the cards to pay with. */
    AiCostDecision costDecision(Player payer, SpellAbility sa, boolean effect) {
        return new PromptCostDecision(this, payer, sa, effect);
    }

    /** Between min and max of the cards, chosen by the person; null when declined. */
    List<Card> pick(String title, List<Card> cards, int min, int max, boolean optional) {
        Prompt.Answer a = session.ask(seat, new Prompt(Prompt.Kind.CHOOSE, title, options(cards), min, max,
                optional ? EnumSet.of(Prompt.Button.CONFIRM, Prompt.Button.CANCEL) : EnumSet.of(Prompt.Button.CONFIRM))
                .withContext(context()));
        return a.button() == Prompt.Button.CONFIRM ? chosen(cards, a) : null;
    }

    /** One option per card, by card id; the seat's own face-down cards show their face. */
    private List<Prompt.Option> options(List<Card> cards) {
        List<Prompt.Option> out = new ArrayList<>();
        for (Card c : cards) {
            DuelEngine.CardRef ref = c.getController() == getPlayer() ? ForgeSession.refFaceUp(c) : ForgeSession.ref(c);
            out.add(new Prompt.Option(c.getId(), ref.name(), Optional.of(ref), ForgeSession.describe(c.getView())));
        }
        return out;
    }

    private static List<Card> chosen(List<Card> cards, Prompt.Answer a) {
        List<Card> out = new ArrayList<>();
        for (int id : a.chosen()) for (Card c : cards) if (c.getId() == id) out.add(c);
        return out;
    }

    /** The seat's hand and command zone, and the turn and phase. */
    private Prompt.Context context() {
        List<DuelEngine.CardRef> hand = new ArrayList<>(), command = new ArrayList<>();
        for (Card c : getPlayer().getCardsIn(ZoneType.Hand)) hand.add(ForgeSession.refFaceUp(c));
        for (Card c : getPlayer().getCardsIn(ZoneType.Command)) command.add(ForgeSession.ref(c));
        PhaseHandler ph = session.game().getPhaseHandler();
        return new Prompt.Context(hand, command, "Turn " + ph.getTurn()
                + (ph.getPhase() == null ? "" : " · " + ph.getPhase().nameForUi) + " · " + getPlayer().getLife() + " life");
    }
}
