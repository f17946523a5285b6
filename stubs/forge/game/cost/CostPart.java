/* Plain stand-in for the Forge MTG engine's part of a cost: the members this mod calls on every cost kind. */
package forge.game.cost;

import forge.game.ability.AbilityUtils;
import forge.game.spellability.SpellAbility;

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

    /** Plain: every cost is paid with cards chosen from a zone, never with its source alone. */
    public boolean payCostFromSource() {
        return false;
    }

    public int getAbilityAmount(SpellAbility sa) {
        return AbilityUtils.calculateAmount(sa == null ? null : sa.getHostCard(), amount, sa);
    }
}
