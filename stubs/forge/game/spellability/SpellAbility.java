/* Plain stand-in for the Forge MTG engine's SpellAbility: only the members this mod calls. */
package forge.game.spellability;

import forge.game.card.Card;
import forge.game.cost.Cost;
import forge.game.player.Player;

/** A spell or ability of a card, activated by a player; plain: a card's one play (see Card.getAllPossibleAbilities). */
public abstract class SpellAbility {
    private Card hostCard;
    private final Cost payCosts;
    private Player activatingPlayer;

    protected SpellAbility(Card iSourceCard, Cost toPay) {
        this.hostCard = iSourceCard;
        this.payCosts = toPay;
    }

    public Card getHostCard() {
        return hostCard;
    }

    public void setHostCard(Card c) {
        this.hostCard = c;
    }

    public Player getActivatingPlayer() {
        return activatingPlayer;
    }

    public void setActivatingPlayer(Player player) {
        this.activatingPlayer = player;
    }

    public Cost getPayCosts() {
        return payCosts;
    }

    public boolean isCrew() {
        return false;
    }

    public boolean isCastFromPlayEffect() {
        return false;
    }
}
