/* Plain stand-in for the Forge MTG engine's AiCostDecision: only the members this mod calls and overrides. */
package forge.ai;

import forge.game.cost.CostBehold;
import forge.game.cost.CostBeholdExile;
import forge.game.cost.CostBlight;
import forge.game.cost.CostCollectEvidence;
import forge.game.cost.CostDecisionMakerBase;
import forge.game.cost.CostDiscard;
import forge.game.cost.CostExile;
import forge.game.cost.CostPutCounter;
import forge.game.cost.CostReturn;
import forge.game.cost.CostReveal;
import forge.game.cost.CostSacrifice;
import forge.game.cost.CostTapType;
import forge.game.cost.PaymentDecision;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;

/**
 * Decides how the AI pays each part of a cost, one visit method per kind. Plain: the AI has no
 * heuristic, so it pays nothing and every visit answers null, leaving the cost unpaid.
 */
public class AiCostDecision extends CostDecisionMakerBase {

    public AiCostDecision(Player payer, SpellAbility sa, boolean effect) {
        super(payer, effect, sa, sa.getHostCard());
    }

    @Override
    public PaymentDecision visit(CostDiscard cost) {
        return null;
    }

    @Override
    public PaymentDecision visit(CostBehold cost) {
        return null;
    }

    @Override
    public PaymentDecision visit(CostBeholdExile cost) {
        return null;
    }

    @Override
    public PaymentDecision visit(CostPutCounter cost) {
        return null;
    }

    @Override
    public PaymentDecision visit(CostBlight cost) {
        return null;
    }

    @Override
    public PaymentDecision visit(CostSacrifice cost) {
        return null;
    }

    @Override
    public PaymentDecision visit(CostExile cost) {
        return null;
    }

    @Override
    public PaymentDecision visit(CostTapType cost) {
        return null;
    }

    @Override
    public PaymentDecision visit(CostReturn cost) {
        return null;
    }

    @Override
    public PaymentDecision visit(CostReveal cost) {
        return null;
    }

    @Override
    public PaymentDecision visit(CostCollectEvidence cost) {
        return null;
    }
}
