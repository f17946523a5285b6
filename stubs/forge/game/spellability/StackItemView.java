/* Plain stand-in for the Forge MTG engine's view of an item on the stack: only the members this mod calls. */
package forge.game.spellability;

import forge.game.card.CardView;
import forge.game.player.PlayerView;

public class StackItemView {
    private final CardView sourceCard;
    private final PlayerView activatingPlayer;
    private final String text;
    private final boolean trigger;

    public StackItemView(CardView sourceCard, PlayerView activatingPlayer, String text, boolean trigger) {
        this.sourceCard = sourceCard;
        this.activatingPlayer = activatingPlayer;
        this.text = text;
        this.trigger = trigger;
    }

    public CardView getSourceCard() {
        return sourceCard;
    }

    public PlayerView getActivatingPlayer() {
        return activatingPlayer;
    }

    public String getText() {
        return text;
    }

    public boolean isTrigger() {
        return trigger;
    }
}
