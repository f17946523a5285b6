/* Plain stand-in for the Forge MTG engine's Game: only the members this mod calls. */
package forge.game;

import com.google.common.eventbus.EventBus;
import forge.StaticData;
import forge.deck.DeckSection;
import forge.game.card.Card;
import forge.game.card.CardCollection;
import forge.game.card.CardCollectionView;
import forge.game.card.CardFactory;
import forge.game.event.GameEvent;
import forge.game.event.GameEventGameOutcome;
import forge.game.event.GameEventGameStarted;
import forge.game.phase.PhaseHandler;
import forge.game.player.IGameEntitiesFactory;
import forge.game.player.Player;
import forge.game.player.RegisteredPlayer;
import forge.game.zone.MagicStack;
import forge.game.zone.ZoneType;
import forge.item.IPaperCard;
import forge.item.PaperCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One game: its players with their cards, its turns, its log, and the events it posts to its
 * subscribers (a Guava EventBus, delivering on the game thread). Each seat's main deck starts in
 * its library, a Commander seat's commanders in its command zone, extra cards on the battlefield;
 * once started, each player's library is shuffled and each draws a hand of seven. Plain: no Magic rules but
 * drawing and playing cards and paying their costs (see PlayerControllerAi), so nothing loses life; the game ends
 * when setGameOver is called (from any thread) or when all players but one have conceded or lost.
 */
public class Game {
    /** Whether a rolled-back game may restore a snapshot; plain: nothing rolls back. */
    public boolean EXPERIMENTAL_RESTORE_SNAPSHOT;

    private final Match match;
    private final List<Player> players = new ArrayList<>();
    private final AtomicInteger nextCardId = new AtomicInteger();
    private final GameLog log = new GameLog();
    private final PhaseHandler phaseHandler = new PhaseHandler(this);
    private final GameAction action = new GameAction();
    private final MagicStack stack = new MagicStack(this);
    private Throwable failure;
    private final EventBus events = new EventBus((e, context) -> failure = e);
    private volatile boolean over;
    private volatile GameOutcome outcome;

    Game(Match match) {
        this.match = match;
        List<RegisteredPlayer> seats = match.getPlayers();
        for (int i = 0; i < seats.size(); i++) {
            RegisteredPlayer rp = seats.get(i);
            Player p = ((IGameEntitiesFactory) rp.getPlayer()).createIngamePlayer(this, i);
            p.setStartingLife(rp.getStartingLife());
            players.add(p);
            put(p, ZoneType.Library, rp.getDeck().getOrCreate(DeckSection.Main).toMap(), false);
            if (rp.isCommander()) put(p, ZoneType.Command, rp.getDeck().getOrCreate(DeckSection.Commander).toMap(), true);
            for (IPaperCard c : rp.getExtraCardsOnBattlefield()) {
                if (c instanceof PaperCard paper) p.addToZone(ZoneType.Battlefield, CardFactory.getCard(paper, p, nextCardId(), this));
            }
        }
    }

    private void put(Player p, ZoneType zone, Map<String, Integer> cards, boolean commander) {
        cards.forEach((name, n) -> {
            PaperCard paper = StaticData.instance().getCommonCards().getCard(name);
            for (int i = 0; paper != null && i < n; i++) {
                Card c = CardFactory.getCard(paper, p, nextCardId(), this);
                c.setCommander(commander);
                p.addToZone(zone, c);
            }
        });
    }

    public Match getMatch() {
        return match;
    }

    public int nextCardId() {
        return nextCardId.incrementAndGet();
    }

    public List<Player> getPlayers() {
        return players;
    }

    public PhaseHandler getPhaseHandler() {
        return phaseHandler;
    }

    public final GameAction getAction() {
        return action;
    }

    public final MagicStack getStack() {
        return stack;
    }

    public GameLog getGameLog() {
        return log;
    }

    /** Subscribers get each event through their Guava {@code @Subscribe} methods, on the game thread. */
    public void subscribeToEvents(Object subscriber) {
        events.register(subscriber);
    }

    /** Posts the event to every subscriber; an exception a subscriber throws is rethrown here. */
    public void fireEvent(GameEvent event) {
        failure = null;
        events.post(event);
        Throwable t = failure;
        failure = null;
        if (t instanceof RuntimeException re) throw re;
        if (t != null) throw new IllegalStateException(t);
    }

    public Card findById(int id) {
        for (Player p : players) {
            for (ZoneType z : ZoneType.values()) {
                for (Card c : p.getCardsIn(z)) if (c.getId() == id) return c;
            }
        }
        return null;
    }

    public CardCollectionView getCardsIn(ZoneType zone) {
        return getCardsIn(List.of(zone));
    }

    public CardCollectionView getCardsIn(List<ZoneType> zones) {
        CardCollection all = new CardCollection();
        for (Player p : players) for (Card c : p.getCardsIn(zones)) all.add(c);
        return all;
    }

    /** Ends the game at the next step of its loop; callable from any thread. */
    public void setGameOver(GameEndReason reason) {
        over = true;
    }

    /** Over once setGameOver was called or at most one player is still in the game. */
    public boolean isGameOver() {
        if (!over && players.stream().filter(p -> !p.hasLost()).count() <= 1) over = true;
        return over;
    }

    /** How the game ended; null until it has. */
    public GameOutcome getOutcome() {
        return outcome;
    }

    /** The game loop: start, the shuffled libraries and opening hands, turns until the game is over, then the outcome. */
    void play() {
        fireEvent(new GameEventGameStarted());
        for (Player p : players) {
            Collections.shuffle((CardCollection) p.getCardsIn(ZoneType.Library));
            for (int i = 0; i < 7 && p.getCardsIn(ZoneType.Library).size() > 0; i++) p.drawCard();
        }
        phaseHandler.mainLoop();
        List<Player> left = players.stream().filter(p -> !p.hasLost()).toList();
        Player winner = left.size() == 1 ? left.getFirst() : null;
        outcome = new GameOutcome(winner == null ? null : winner.getLobbyPlayer(), phaseHandler.getTurn());
        log.add(GameLogEntryType.GAME_OUTCOME, winner == null ? "The game is a draw." : winner.getName() + " has won.", null);
        fireEvent(new GameEventGameOutcome());
    }
}
