/* Plain stand-in for the Forge MTG engine's Player: only the members this mod calls. */
package forge.game.player;

import forge.LobbyPlayer;
import forge.game.Game;
import forge.game.card.Card;
import forge.game.card.CardCollection;
import forge.game.card.CardCollectionView;
import forge.game.event.GameEventCardChangeZone;
import forge.game.zone.ZoneType;
import forge.game.zone.ZoneView;

import java.util.EnumMap;
import java.util.Map;

/** A seat's player in one game: its life, its zones, and the controller its lobby player gave it. */
public class Player {
    private final String name;
    private final int id;
    private final Game game;
    private final PlayerView view = new PlayerView(this);
    private final Map<ZoneType, CardCollection> zones = new EnumMap<>(ZoneType.class);
    private PlayerController controller;
    private int life;
    /** The turn this player played a land in; a land is played once a turn. */
    private int landTurn = -1;
    private volatile boolean lost;

    public Player(String name, Game game, int id) {
        this.name = name;
        this.id = id;
        this.game = game;
        for (ZoneType z : ZoneType.values()) zones.put(z, new CardCollection());
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public Game getGame() {
        return game;
    }

    public LobbyPlayer getLobbyPlayer() {
        return controller.getLobbyPlayer();
    }

    public final PlayerController getController() {
        return controller;
    }

    public final void setFirstController(PlayerController ctrlr) {
        controller = ctrlr;
    }

    public PlayerView getView() {
        return view;
    }

    /** Plain: nothing deals damage or gains life, so it stays the starting life. */
    public int getLife() {
        return life;
    }

    public final void setStartingLife(int startLife) {
        life = startLife;
    }

    public final int getLandsPlayedThisTurn() {
        return landTurn == game.getPhaseHandler().getTurn() ? 1 : 0;
    }

    public final void addLandPlayedThisTurn() {
        landTurn = game.getPhaseHandler().getTurn();
    }

    public CardCollectionView getCardsIn(ZoneType zone) {
        return zones.get(zone);
    }

    public CardCollectionView getCardsIn(Iterable<ZoneType> zoneTypes) {
        CardCollection all = new CardCollection();
        for (ZoneType z : zoneTypes) all.addAll(zones.get(z));
        return all;
    }

    /** Puts the card into this player's zone, out of the one it was in. */
    public void addToZone(ZoneType zone, Card card) {
        for (CardCollection cards : zones.values()) cards.remove(card);
        card.setZone(zone);
        zones.get(zone).add(card);
    }

    /** Moves the card into this player's zone and posts the move; a card new to the game comes from no zone. */
    public void move(Card card, ZoneType from, ZoneType to) {
        addToZone(to, card);
        game.fireEvent(new GameEventCardChangeZone(card.getView(), from == null ? null : new ZoneView(from), new ZoneView(to)));
    }

    /** Puts the top card of the library into the hand; a player with no card to draw loses. */
    public void drawCard() {
        CardCollection library = zones.get(ZoneType.Library);
        if (library.isEmpty()) lost = true;
        else move(library.getFirst(), ZoneType.Library, ZoneType.Hand);
    }

    /** Leaves the game; the last player left in it wins. */
    public void concede() {
        lost = true;
    }

    public boolean hasLost() {
        return lost;
    }
}
