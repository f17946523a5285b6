/* Plain stand-in for the Forge MTG engine's view of a spell or ability: only the members this mod calls. */
package forge.game.spellability;

import forge.game.card.CardView;

public class SpellAbilityView {
    private final CardView hostCard;
    private final boolean spell;

    public SpellAbilityView(CardView hostCard, boolean spell) {
        this.hostCard = hostCard;
        this.spell = spell;
    }

    public CardView getHostCard() {
        return hostCard;
    }

    public boolean isSpell() {
        return spell;
    }
}
