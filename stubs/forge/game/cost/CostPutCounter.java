/* Plain stand-in for the Forge MTG engine's CostPutCounter: only the members this mod calls. */
package forge.game.cost;

import forge.game.card.Card;
import forge.game.card.CounterType;
import forge.game.event.GameEventCardCounters;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;

/** Putting counters of a kind on a permanent: all of them on the one chosen. */
public class CostPutCounter extends CostPart {
    private final CounterType counter;

    public CostPutCounter(String amount, CounterType counter, String type, String description) {
        super(amount, type, description);
        this.counter = counter;
    }

    public CounterType getCounter() {
        return counter;
    }

    @Override
    public <T> T accept(ICostVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean payAsDecided(Player payer, PaymentDecision pd, SpellAbility sa, boolean effect) {
        for (Card c : pd.cards) {
            c.getCounters().add(counter, getAbilityAmount(sa));
            payer.getGame().fireEvent(new GameEventCardCounters(c.getView()));
        }
        return true;
    }
}
