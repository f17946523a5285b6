/* Plain stand-in for the Forge MTG engine's SpellAbility: only the members this mod calls. */
package forge.game.spellability;

import forge.game.card.Card;
import forge.game.cost.Cost;
import forge.game.player.Player;

/** A spell or ability of a card, activated by a player; plain: it plays no part in a game. */
public class SpellAbility {
    private final Card hostCard;
    private final Player activatingPlayer;
    private final Cost payCosts;
    private final boolean crew;

    public SpellAbility(Card hostCard, Player activatingPlayer, Cost payCosts, boolean crew) {
        this.hostCard = hostCard;
        this.activatingPlayer = activatingPlayer;
        this.payCosts = payCosts;
        this.crew = crew;
    }

    public Card getHostCard() {
        return hostCard;
    }

    public Player getActivatingPlayer() {
        return activatingPlayer;
    }

    public Cost getPayCosts() {
        return payCosts;
    }

    public boolean isCrew() {
        return crew;
    }

    public boolean isCastFromPlayEffect() {
        return false;
    }
}
