/* Plain stand-in for the Forge MTG engine's CostDecisionMakerBase: only the members this mod calls. */
package forge.game.cost;

import forge.game.card.Card;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;

/** Decides, for one payer, how each part of a spell's or ability's cost is paid. */
public abstract class CostDecisionMakerBase implements ICostVisitor<PaymentDecision> {
    protected final Player player;
    protected final SpellAbility ability;
    protected final Card source;
    private final boolean effect;

    public CostDecisionMakerBase(Player player0, boolean effect0, SpellAbility ability0, Card source0) {
        this.player = player0;
        this.effect = effect0;
        this.ability = ability0;
        this.source = source0;
    }

    public Player getPlayer() {
        return player;
    }

    /** Whether the cost is paid for an effect rather than to cast or activate. */
    public boolean isEffect() {
        return effect;
    }
}
