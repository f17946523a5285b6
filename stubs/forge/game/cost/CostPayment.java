/* Plain stand-in for the Forge MTG engine's CostPayment: only the members this mod calls. */
package forge.game.cost;

import forge.game.spellability.SpellAbility;

import java.util.ArrayList;
import java.util.List;

/** The payment of one cost for a spell or ability. */
public class CostPayment {
    private final Cost cost;
    private final SpellAbility ability;

    public CostPayment(Cost cost, SpellAbility abil) {
        this.cost = cost;
        this.ability = abil;
    }

    /**
     * Asks the decider how to pay each part, then pays each part as decided. False when the
     * decider leaves a part unpaid, and then nothing is paid.
     */
    public final boolean payComputerCosts(CostDecisionMakerBase decisionMaker) {
        List<PaymentDecision> decisions = new ArrayList<>();
        for (CostPart part : cost.getCostParts()) {
            PaymentDecision decision = part.accept(decisionMaker);
            if (decision == null) return false;
            decisions.add(decision);
        }
        for (int i = 0; i < decisions.size(); i++) {
            if (!cost.getCostParts().get(i).payAsDecided(decisionMaker.getPlayer(), decisions.get(i), ability,
                    decisionMaker.isEffect())) return false;
        }
        return true;
    }
}
