/* Plain stand-in for the Forge MTG engine's GameAction: only the members this mod calls. */
package forge.game;

import forge.game.ability.AbilityKey;
import forge.game.card.Card;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;

import java.util.Map;

/** Moves cards between zones, posting each move. Plain: a card stays the same card wherever it goes. */
public class GameAction {

    /** Puts the card onto its owner's stack, from the zone it is in. */
    public final Card moveToStack(Card c, SpellAbility cause) {
        return moveTo(ZoneType.Stack, c, cause, null);
    }

    /** Moves the card from the zone it is in into its owner's zone of that name. */
    public final Card moveTo(ZoneType name, Card c, SpellAbility cause, Map<AbilityKey, Object> params) {
        c.getController().move(c, c.getZone().getZoneType(), name);
        return c;
    }
}
