/* Plain stand-in for the Forge MTG engine's AbilityUtils: only the members this mod calls. */
package forge.game.ability;

import forge.game.card.Card;
import forge.game.spellability.SpellAbility;

public final class AbilityUtils {
    private AbilityUtils() {}

    /** A number written out; plain: a variable such as "X" counts as 0. */
    public static int calculateAmount(Card card, String amount, SpellAbility sa) {
        try {
            return amount == null ? 0 : Integer.parseInt(amount.strip());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
