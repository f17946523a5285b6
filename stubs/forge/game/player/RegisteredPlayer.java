/* Plain stand-in for the Forge MTG engine's RegisteredPlayer: only the members this mod calls. */
package forge.game.player;

import forge.LobbyPlayer;
import forge.deck.Deck;
import forge.item.IPaperCard;

import java.util.ArrayList;
import java.util.List;

/** One seat of a match: who plays it, with which deck, from what life, with which cards already out. */
public class RegisteredPlayer {
    private final Deck deck;
    private final boolean commander;
    private LobbyPlayer player;
    private int startingLife = 20;
    private final List<IPaperCard> extraOnBattlefield = new ArrayList<>();

    public RegisteredPlayer(Deck deck) {
        this(deck, false);
    }

    private RegisteredPlayer(Deck deck, boolean commander) {
        this.deck = deck;
        this.commander = commander;
    }

    /** A seat whose deck's Commander section starts in the command zone. */
    public static RegisteredPlayer forCommander(Deck deck) {
        return new RegisteredPlayer(deck, true);
    }

    public Deck getDeck() {
        return deck;
    }

    public boolean isCommander() {
        return commander;
    }

    public LobbyPlayer getPlayer() {
        return player;
    }

    public void setPlayer(LobbyPlayer player) {
        this.player = player;
    }

    public int getStartingLife() {
        return startingLife;
    }

    public void setStartingLife(int life) {
        this.startingLife = life;
    }

    public List<IPaperCard> getExtraCardsOnBattlefield() {
        return extraOnBattlefield;
    }

    public void addExtraCardsOnBattlefield(List<IPaperCard> cards) {
        extraOnBattlefield.addAll(cards);
    }
}
