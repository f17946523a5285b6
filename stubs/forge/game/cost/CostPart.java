/* Plain stand-in for the Forge MTG engine's part of a cost: the members this mod calls on every cost kind. */
package forge.game.cost;

import forge.game.ability.AbilityUtils;
import forge.game.card.Card;
import forge.game.player.Player;
import forge.game.spellability.SpellAbility;
import forge.game.zone.ZoneType;

/** One part of a cost: how many ("1", "X", "All"...), of what type ("Creature.YouCtrl"...), and how it reads. */
public abstract class CostPart {
    private final String amount;
    private final String type;
    private final String description;

    protected CostPart(String amount, String type, String description) {
        this.amount = amount;
        this.type = type;
        this.description = description;
    }

    public String getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }

    /** The description given, else the type. */
    public String getDescriptiveType() {
        return description == null ? type : description;
    }

    /** The given description, or null. */
    public String getTypeDescription() {
        return description;
    }

    /** Whether the ability's own card pays it ("CARDNAME"), rather than cards chosen from a zone. */
    public boolean payCostFromSource() {
        return "CARDNAME".equals(type);
    }

    public int getAbilityAmount(SpellAbility sa) {
        return AbilityUtils.calculateAmount(sa == null ? null : sa.getHostCard(), amount, sa);
    }

    /** The decider's decision for this part: the visit of its kind. */
    public abstract <T> T accept(ICostVisitor<T> visitor);

    /** Pays this part with what was decided; false when it could not be paid. */
    public abstract boolean payAsDecided(Player payer, PaymentDecision pd, SpellAbility sa, boolean effect);

    /** Moves each card decided on from the zone it is in into its owner's zone of that name. */
    static boolean moveTo(ZoneType zone, Player payer, PaymentDecision pd, SpellAbility sa) {
        for (Card c : pd.cards) payer.getGame().getAction().moveTo(zone, c, sa, null);
        return true;
    }
}
