/* Plain stand-in for the Forge MTG engine's CardPredicates: only the members this mod calls. */
package forge.game.card;

import forge.game.spellability.SpellAbility;

import java.util.function.Predicate;

/** Plain: no effect forbids counters, sacrifice or exile, so only tapping asks anything. */
public final class CardPredicates {
    private CardPredicates() {}

    public static final Predicate<Card> CAN_TAP = c -> !c.isTapped();
    public static final Predicate<Card> CAN_CREW = c -> c.isCreature() && !c.isTapped();

    public static Predicate<Card> canReceiveCounters(CounterType type) {
        return c -> true;
    }

    public static Predicate<Card> canBeSacrificedBy(SpellAbility sa, boolean effect) {
        return c -> true;
    }

    public static Predicate<Card> canExiledBy(SpellAbility sa, boolean effect) {
        return c -> true;
    }
}
