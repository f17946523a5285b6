/*
 * Runs one duel of the Forge rules engine on its own daemon thread and mirrors it outward. run()
 * converts each seat's deck and registers an AI or human lobby player per seat. It then builds a
 * single-game Match, starts it, and always ends by reporting a Result through finished(). While
 * the game plays, Forge posts events to onEvent on that thread, which turns card moves, combat,
 * stats and life into listener calls, forwards new log lines and sleeps to pace play. ask() parks
 * the game thread on a future from the listener, which stop() and concede() on other threads
 * cancel through the volatile fields before interrupting the thread.
 */
package com.renbefen.mc.engine.forge;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.eventbus.Subscribe;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.duel.DuelLog;
import com.renbefen.mc.core.duel.DuelSession;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.npc.Bracket;

import forge.LobbyPlayer;
import forge.StaticData;
import forge.ai.LobbyPlayerAi;
import forge.card.CardStateName;
import forge.card.CardTypeView;
import forge.card.ColorSet;
import forge.card.MagicColor;
import forge.game.Game;
import forge.game.GameEndReason;
import forge.game.GameEntityView;
import forge.game.GameLogEntry;
import forge.game.GameLogEntryType;
import forge.game.GameOutcome;
import forge.game.GameRules;
import forge.game.GameType;
import forge.game.Match;
import forge.game.card.Card;
import forge.game.card.CardState;
import forge.game.card.CardView;
import forge.game.card.CounterType;
import forge.game.event.GameEvent;
import forge.game.event.GameEventAttackersDeclared;
import forge.game.event.GameEventBlockersDeclared;
import forge.game.event.GameEventCardAttachment;
import forge.game.event.GameEventCardChangeZone;
import forge.game.event.GameEventCardCounters;
import forge.game.event.GameEventCardStatsChanged;
import forge.game.event.GameEventCardTapped;
import forge.game.event.GameEventCombatEnded;
import forge.game.event.GameEventGameOutcome;
import forge.game.event.GameEventGameStarted;
import forge.game.event.GameEventLandPlayed;
import forge.game.event.GameEventPlayerLivesChanged;
import forge.game.event.GameEventShuffle;
import forge.game.event.GameEventSnapshotRestored;
import forge.game.event.GameEventSpellAbilityCast;
import forge.game.event.GameEventTurnBegan;
import forge.game.event.GameEventTurnPhase;
import forge.game.keyword.KeywordInterface;
import forge.game.phase.PhaseType;
import forge.game.player.Player;
import forge.game.player.PlayerView;
import forge.game.player.RegisteredPlayer;
import forge.game.zone.ZoneType;
import forge.game.zone.ZoneView;
import forge.item.IPaperCard;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One game of the Forge rules engine, on its own daemon thread. Forge's events,
 * board and game log are mirrored to the {@link DuelEngine.Listener}; nothing is
 * written back into the game.
 *
 * <p>The shared card-database lock is held while the game is set up and is
 * released by {@link #releaseCardDb()} when the game starts, before waiting on a
 * human's prompt, and when the game thread ends.
 */
final class ForgeSession implements DuelSession {

    private static final Logger LOG = LoggerFactory.getLogger("Shandalaresque/Forge");

    /** The Forge log entries shown in the log; all others are only recorded. */
    private static final Set<GameLogEntryType> LOGGED =
            EnumSet.of(
                    GameLogEntryType.TURN,
                    GameLogEntryType.MULLIGAN,
                    GameLogEntryType.LAND,
                    GameLogEntryType.STACK_ADD,
                    GameLogEntryType.COMBAT,
                    GameLogEntryType.DAMAGE,
                    GameLogEntryType.LIFE,
                    GameLogEntryType.GAME_OUTCOME);

    /**
     * Setup supplies the seats, format and AI delay; every mirrored change goes out through the
     * listener.
     */
    private final DuelEngine.Setup setup;
    private final DuelEngine.Listener listener;

    /** Seat → the Forge {@link LobbyPlayer} behind it ({@link HumanSeat} for a human). */
    private final LobbyPlayer[] lobbies;
    /**
     * Per-seat concession flags, indexed like lobbies; set by concede() and read back through
     * conceded(int).
     */
    private final boolean[] conceded;

    /**
     * result() treats the session as finished only once this thread has died, so a result written
     * early by stop() is not exposed while the game is still unwinding.
     */
    private final Thread thread;
    /**
     * Null until run() creates the game; volatile because stop() and concede() read it from other
     * threads.
     */
    private volatile Game game;
    /**
     * Set by whichever of concede(), stop() or run() decides the game; run()'s outcome branch and
     * its finally block leave an earlier value in place.
     */
    private volatile DuelEngine.Result result;
    /**
     * Set once by stop(); ask() and pace() check it to turn a cancellation or interrupt into
     * Stopped instead of a pass or a resumed game.
     */
    private volatile boolean stopped;
    /** The prompt currently awaited from a human, cancelled by {@link #stop()} and {@link #concede(int)}. */
    private volatile CompletableFuture<Prompt.Answer> pending;
    /** How many game-log entries have already been forwarded. */
    private int loggedEntries;

    /** Seat → card names to put onto the battlefield at game start, or null for none. */
    static volatile IntFunction<List<String>> startOnBattlefield;

    /**
     * The per-seat arrays are sized from the seat list, so a seat index means the same thing in
     * lobbies, conceded and every listener call.
     */
    ForgeSession(DuelEngine.Setup setup, DuelEngine.Listener listener) {
        this.setup = setup;
        this.listener = listener;
        this.lobbies = new LobbyPlayer[setup.seats().size()];
        this.conceded = new boolean[setup.seats().size()];
        this.thread = new Thread(this::run, "renbefen-forge-duel");
        // As a daemon, a game still running won't keep the JVM alive at exit.
        this.thread.setDaemon(true);
    }

    /**
     * Must be called once; a second Thread.start() throws IllegalThreadStateException.
     */
    void start() {
        thread.start();
    }

    /** Hand the card database lock back, however many times this thread holds it. */
    private void releaseCardDb() {
        while (ForgeRuntime.CARD_DB.isHeldByCurrentThread()) ForgeRuntime.CARD_DB.unlock();
    }

    private void run() {
        // Held through deck conversion and card lookups, then released at game start, in ask(), or
        // in finally, whichever comes first; later releases do nothing because releaseCardDb only
        // unlocks while this thread holds the lock.
        ForgeRuntime.CARD_DB.lock();
        try {
            List<RegisteredPlayer> players = new ArrayList<>();
            GameFormat format = setup.format();
            // A format with a command zone makes this a Commander game: commander registration,
            // the Commander game type and the Commander variant.
            boolean commander = format.commandZone().isPresent();
            for (int i = 0; i < setup.seats().size(); i++) {
                DuelEngine.Seat seat = setup.seats().get(i);
                ForgeDecks.Converted deck = ForgeDecks.convert(seat.name(), seat.deck());
                // Cards Forge can't resolve are reported and dropped, and the game still starts
                // with the rest of the deck.
                if (!deck.unknown().isEmpty()) {
                    listener.log(seat.name() + ": Forge doesn't know " + deck.unknown() + "; left out.");
                }
                if (!deck.unbuildable().isEmpty()) {
                    listener.log(seat.name() + ": the rules engine can't run " + deck.unbuildable()
                            + " (scripts for a newer Forge); left out.");
                    // Each left-out card is logged with the script problem found for its Forge
                    // name, or "?" when none is known.
                    LOG.warn("{}: left out {}", seat.name(), deck.unbuildable().stream()
                            .map(n -> n + " (" + ForgeScripts.problem(ForgeDecks.forgeName(n)).orElse("?") + ")")
                            .toList());
                }
                players.add(commander
                        ? RegisteredPlayer.forCommander(deck.deck())
                        : new RegisteredPlayer(deck.deck()));
                // The player just added is always last, so its index equals i and Forge's
                // registration order matches the seat order.
                RegisteredPlayer rp = players.get(players.size() - 1);
                rp.setStartingLife(format.startingLife());
                // Cards placed directly on the battlefield at game start.
                List<String> extra = startOnBattlefield == null ? null : startOnBattlefield.apply(i);
                // A null hook, or a null or empty list, adds nothing; each name is looked up in
                // Forge's common card database.
                if (extra != null && !extra.isEmpty()) {
                    List<IPaperCard> cards = new ArrayList<>();
                    for (String name : extra) {
                        cards.add(StaticData.instance().getCommonCards().getCard(name));
                    }
                    rp.addExtraCardsOnBattlefield(cards);
                }
                LobbyPlayer lobby;
                if (seat.kind() == DuelEngine.SeatKind.AI) {
                    LobbyPlayerAi ai = new LobbyPlayerAi(seat.name(), null);
                    // A seat with no skill plays as ADEPT, which maps to Forge's Default profile.
                    ai.setAiProfile(profile(seat.skill().orElse(Bracket.Skill.ADEPT)));
                    lobby = ai;
                } else {
                    // HumanSeat is handed this session and its seat index.
                    lobby = new HumanSeat(seat.name(), this, i);
                }
                // seatOf(LobbyPlayer) searches this array by identity to map Forge players back to
                // seats.
                lobbies[i] = lobby;
                rp.setPlayer(lobby);
            }

            GameRules rules = new GameRules(commander ? GameType.Commander : GameType.Constructed);
            if (commander) rules.setAppliedVariants(EnumSet.of(GameType.Commander));
            // One game per match; this session never plays a second.
            rules.setGamesPerMatch(1);
            Match match = new Match(rules, players, "Shandalaresque");
            game = match.createGame();
            game.EXPERIMENTAL_RESTORE_SNAPSHOT = false;
            // Subscribing before startGame lets GameEventGameStarted and the opening events reach
            // onEvent.
            game.subscribeToEvents(this);
            // Returns once the game is over; the outcome is read right after.
            match.startGame(game);

            // Unless a concession or stop already decided it, the result comes from Forge's outcome.
            GameOutcome o = game.getOutcome();
            // A draw gives seat -1; otherwise the winner's lobby player is mapped back, e.g. a win
            // by the second registered seat gives winner 1.
            if (result == null && o != null) {
                result = new DuelEngine.Result(
                        o.isDraw() ? -1 : seatOf(o.getWinningLobbyPlayer()),
                        o.isDraw() ? "draw" : o.getWinningLobbyPlayer().getName() + " won",
                        o.getLastTurnNumber());
            }
        } catch (Stopped s) {
            // stop() has already recorded the result
        } catch (Throwable t) {
            // After stop(), an exception is the torn-down game unwinding, so it is neither logged
            // nor turned into an error result.
            if (!stopped) {
                LOG.error("Forge game crashed", t);
                result = new DuelEngine.Result(-1, "rules engine error: " + t, 0);
            }
        } finally {
            // Runs on every exit path, so a failure during setup never leaves the card database
            // locked.
            releaseCardDb();
            // a game must always report a result
            if (result == null) result = new DuelEngine.Result(-1, "game ended without a result", 0);
            // Called once per session, on the game thread, after the lock is released.
            listener.finished(result);
        }
    }

    /** Bracket skill → Forge AI profile. */
    static String profile(Bracket.Skill skill) {
        // EXPERT shares ADEPT's profile; the switch covers every Skill constant with no default,
        // so a new constant fails to compile until it is mapped.
        return switch (skill) {
            case NOVICE -> "Reckless";
            case APPRENTICE -> "Cautious";
            case ADEPT, EXPERT -> "Default";
            case MASTER -> "Experimental";
        };
    }

    /**
     * Compares by identity, so only the LobbyPlayer objects created in run() match; any other
     * player gives -1.
     */
    int seatOf(LobbyPlayer lp) {
        for (int i = 0; i < lobbies.length; i++) if (lobbies[i] == lp) return i;
        return -1;
    }

    int seatOf(Player p) {
        // A null player maps to -1, the same as an unknown one.
        return p == null ? -1 : seatOf(p.getLobbyPlayer());
    }

    int seatOf(PlayerView v) {
        // Views are matched to live players by id; before the game exists, or for an unknown id,
        // the answer is -1.
        if (v == null || game == null) return -1;
        for (Player p : game.getPlayers()) if (p.getId() == v.getId()) return seatOf(p);
        return -1;
    }

    Game game() {
        return game;
    }

    boolean conceded(int seat) {
        // The seat is not range-checked here, unlike in concede().
        return conceded[seat];
    }

    /** Ask one seat's player and wait for the answer; the game thread blocks here. */
    Prompt.Answer ask(int seat, Prompt prompt) {
        // a human may take a long time; don't hold the card database meanwhile
        releaseCardDb();
        // Checked after releasing the lock, so a stopped session never publishes a new prompt.
        if (stopped) throw new Stopped();
        CompletableFuture<Prompt.Answer> f = listener.ask(seat, prompt);
        // Stored so stop() and concede() can cancel it from another thread; cleared again in
        // finally.
        pending = f;
        try {
            // Blocks the game thread until the listener completes the future, or it is cancelled
            // or the thread interrupted.
            return f.get();
        } catch (CancellationException | InterruptedException e) {
            // a cancelled prompt after stop() ends the game; otherwise it is a pass
            if (stopped) throw new Stopped();
            // A human's concession arrives here: concede() cancels the prompt, the game gets a
            // pass, and the conceded flag stays set.
            return Prompt.Answer.of(Prompt.Button.PASS);
        } catch (ExecutionException e) {
            // A listener that fails the future is rethrown unchecked with its original cause.
            throw new IllegalStateException("prompt failed", e.getCause());
        } finally {
            pending = null;
        }
    }

    /**
     * Mirrors one Forge event to the listener, then forwards new log lines and
     * paces the game. Errors are logged, not thrown, so a failed mirror can't
     * break Forge's game loop; only {@link Stopped} is rethrown.
     */
    @Subscribe
    public void onEvent(GameEvent e) {
        try {
        switch (e) {
            case GameEventGameStarted ignored -> {
                // Setup is over here, so the lock is freed before play begins; then a full
                // baseline of board, command zone and every life total is sent.
                releaseCardDb();
                resyncBoard();
                resyncCommand();
                for (Player p : game.getPlayers()) listener.life(seatOf(p), p.getLife());
            }
            case GameEventCardChangeZone z -> moved(z.card(), z.from(), z.to());
            case GameEventCardAttachment a ->
                    attachment(a.equipment().getId(), a.newTarget());
            case GameEventCardTapped t -> listener.tapped(t.card().getId(), t.tapped());
            case GameEventSpellAbilityCast c -> played(c);
            case GameEventAttackersDeclared a -> {
                List<Integer> ids = new ArrayList<>();
                for (CardView c : a.attackersMap().values()) ids.add(c.getId());
                // Kept for the blockers event, which resends this same attacker list together with
                // the blocks.
                attackers = List.copyOf(ids);
                listener.combat(attackers, Map.of());
            }
            case GameEventBlockersDeclared b -> {
                Map<Integer, List<Integer>> blocks = new LinkedHashMap<>();
                // pairs whose two sides are the same card are skipped
                for (Multimap<CardView, CardView> byAttacker : b.blockers().values()) {
                    for (Map.Entry<CardView, CardView> pair : byAttacker.entries()) {
                        // Entries are grouped under the pair's key card in order, e.g. pairs
                        // (12,30) and (12,31) give {12=[30, 31]}.
                        if (pair.getKey().getId() != pair.getValue().getId())
                            blocks.computeIfAbsent(pair.getKey().getId(), k -> new ArrayList<>())
                                    .add(pair.getValue().getId());
                    }
                }
                listener.combat(attackers, blocks);
            }
            case GameEventCombatEnded ignored -> {
                // Cleared so that a blockers event arriving without fresh attackers sends an empty
                // attacker list.
                attackers = List.of();
                listener.combatEnded();
            }
            // A counter change refreshes only that card, and only while it is on the battlefield.
            case GameEventCardCounters c -> stats(c.card());
            case GameEventCardStatsChanged st -> {
                for (CardView v : st.cards()) stats(v);
            }
            case GameEventPlayerLivesChanged l -> listener.life(seatOf(l.player()), l.newLives());
            case GameEventShuffle sh -> {
                // shuffles before turn 1 (the opening ones) are not reported
                int who = seatOf(sh.player());
                if (who >= 0 && game.getPhaseHandler().getTurn() >= 1)
                    listener.tell(who, "You shuffled your library.");
            }
            case GameEventTurnBegan t -> listener.turn(t.turnNumber(), seatOf(t.turnOwner()));
            case GameEventTurnPhase p -> {
                // Every first main phase resends all battlefield stats, so they are refreshed at
                // least once a turn whichever events arrived.
                if (p.phase() == PhaseType.MAIN1 && game != null) resyncStats();
                // The phase description is preferred; a null or blank one falls back to the
                // phase's UI name.
                listener.phase(seatOf(p.playerTurn()),
                        p.phaseDesc() != null && !p.phaseDesc().isBlank() ? p.phaseDesc() : p.phase().nameForUi);
            }
            case GameEventSnapshotRestored ignored -> resyncBoard();
            // the outcome is reported through finished()
            case GameEventGameOutcome o -> { }
            default -> { }
        }
        // the log after the state, so a line never comes before the change it describes
        forwardLog();
        // Pacing comes last, so during the pause the listener already shows the event and its log
        // lines.
        pace(e);
        } catch (Stopped s) {
            // Stopped must escape so the game loop unwinds; any other runtime error is logged and
            // this event alone is dropped.
            throw s;
        } catch (RuntimeException ex) {
            LOG.warn("Couldn't mirror Forge event {}: {}", e.getClass().getSimpleName(), ex.toString());
        }
    }

    private void moved(CardView card, ZoneView from, ZoneView to) {
        DuelEngine.Zone f = zone(from), t = zone(to);
        // The seat comes from the view's controller, so a card with no known controller is sent as
        // seat -1.
        int seat = seatOf(card.getController());
        Card live = game.findById(card.getId());
        // The live card, if Forge can still find it by id, is preferred for the creature check and
        // the reference; otherwise the view is used.
        boolean creature = live == null ? card.getCurrentState().isCreature() : live.isCreature();
        listener.moved(live == null ? ref(card) : ref(live),
                seat, f, t, card.isTapped(), card.getCurrentState().isLand(), creature);
        // A card entering the battlefield gets its stats at once, so it never appears without size
        // or counters.
        if (t == DuelEngine.Zone.BATTLEFIELD && live != null) stats(live.getView());
        // Any move into or out of the command zone resends every seat's commanders.
        if (f == DuelEngine.Zone.COMMAND || t == DuelEngine.Zone.COMMAND) resyncCommand();
        // tell the drawing player what was drawn, once the game is under way
        if (f == DuelEngine.Zone.LIBRARY && t == DuelEngine.Zone.HAND
                && seat >= 0 && game.getPhaseHandler().getTurn() >= 1) {
            listener.tell(seat, "You drew " + card.getCurrentState().getName() + ".");
        }
    }

    /** The attackers declared in the current combat. */
    private List<Integer> attackers = List.of();

    private void played(GameEventSpellAbilityCast c) {
        // triggers are not reported as plays
        if (c.si() == null || c.si().isTrigger()) return;
        // The stack item's source card is preferred, with the ability's host card as the fallback.
        CardView host = c.si().getSourceCard() != null ? c.si().getSourceCard() : c.sa().getHostCard();
        // A play with no card or no activating player is not reported.
        if (host != null && c.si().getActivatingPlayer() != null) {
            Card live = game.findById(host.getId());
            // Spells are reported as "cast" and every other ability as "activated"; a null stack
            // text becomes empty.
            listener.played(seatOf(c.si().getActivatingPlayer()),
                    live == null ? ref(host) : ref(live),
                    c.sa().isSpell() ? "cast" : "activated", c.si().getText() == null ? "" : c.si().getText());
        }
    }

    private void attachment(int cardId, GameEntityView target) {
        int farTarget, playerTarget;
        // Exactly one of the card id and the seat is set, the other being -1; a null or other kind
        // of target gives -1 for both.
        if (target instanceof CardView c) { farTarget = c.getId(); playerTarget = -1; }
        else if (target instanceof PlayerView p) { farTarget = -1; playerTarget = seatOf(p); }
        else { farTarget = -1; playerTarget = -1; }
        listener.attached(cardId, farTarget, playerTarget);
    }

    /** Push every seat's commanders in the command zone. */
    void resyncCommand() {
        for (Player p : game.getPlayers()) {
            List<DuelEngine.CardRef> commanders = new ArrayList<>();
            // Only cards flagged as commanders count; every seat is sent, even with an empty list,
            // so a commander that left the zone disappears.
            for (Card c : p.getCardsIn(ZoneType.Command))
                if (c.isCommander()) commanders.add(ref(c));
            listener.command(seatOf(p), commanders);
        }
    }

    /** Show a card as played by a seat, with no text. */
    void flash(int seat, DuelEngine.CardRef card, String how) {
        // Goes out as a play with empty text, unlike played(), which passes the stack text.
        listener.played(seat, card, how, "");
    }

    /** Say something to one player. */
    void tell(int seat, String text) {
        listener.tell(seat, text);
    }

    void resyncBoard() {
        // Replaces the listener's whole battlefield in one board call, then sends stats per card,
        // so each stats call names a permanent the listener already has.
        List<DuelEngine.Permanent> board = new ArrayList<>();
        List<Card> all = new ArrayList<>();
        for (Player p : game.getPlayers())
            for (Card c : p.getCardsIn(ZoneType.Battlefield)) {
                // An attached permanent names either the card or the seat it is attached to; -1
                // means not attached that way.
                Card attachedTo = c.getAttachedTo();
                Player attachedPlayer = c.getPlayerAttachedTo();
                board.add(new DuelEngine.Permanent(ref(c), seatOf(c.getController()),
                        c.isTapped(), c.isLand(), c.isCreature(),
                        attachedTo == null ? -1 : attachedTo.getId(),
                        attachedPlayer == null ? -1 : seatOf(attachedPlayer)));
                all.add(c);
            }
        listener.board(board);
        for (Card c : all) listener.stats(c.getId(), statsOf(c));
    }

    /** Re-send the stats of every permanent on the battlefield. */
    void resyncStats() {
        for (Player p : game.getPlayers())
            for (Card c : p.getCardsIn(ZoneType.Battlefield)) listener.stats(c.getId(), statsOf(c));
    }

    /** Re-send one card's stats, but only while it is on the battlefield. */
    private void stats(CardView view) {
        if (view == null) return;
        Card c = game.findById(view.getId());
        // Cards no longer on the battlefield are skipped, so a late stats event can't bring back a
        // card that just left.
        if (c != null && c.isInZone(ZoneType.Battlefield)) listener.stats(c.getId(), statsOf(c));
    }

    /** The visible state of a permanent: size, loyalty, defense, counters, shown keywords and faces. */
    static DuelEngine.Stats statsOf(Card c) {
        Map<String, Integer> counters = new LinkedHashMap<>();
        // Keyword counters are keyed by name and others by the type's string form; zero counts are
        // skipped and equal keys summed, e.g. two entries with the same key and counts 1 and 2
        // become one entry of 3.
        for (Multiset.Entry<CounterType> e : c.getCounters().entrySet()) {
            CounterType type = e.getElement();
            String key = type.isKeywordCounter() ? type.getName() : type.toString();
            if (e.getCount() > 0) counters.merge(key, e.getCount(), Integer::sum);
        }
        // keywords without their parameters, e.g. "ward" for "Ward:2"
        Set<String> keywords = new LinkedHashSet<>();
        for (KeywordInterface k : c.getKeywords()) {
            String word = k.getOriginal();
            int colon = word.indexOf(':');
            // A colon at index 0 keeps the whole word; only an exact lowercase match against
            // SHOWN_KEYWORDS is shown, so a keyword whose text runs on without a colon stays
            // hidden.
            word = (colon > 0 ? word.substring(0, colon) : word).toLowerCase(Locale.ROOT);
            if (SHOWN_KEYWORDS.contains(word)) keywords.add(word);
        }
        // both faces of a double-faced card, and which one is up
        String front = "", back = "";
        int face = 0;
        // The faces stay empty, with face 0, unless both the Original and Backside states exist;
        // face 1 means the back is up.
        if (c.isTransformable() || c.isModal()) {
            CardState original = c.getState(CardStateName.Original);
            CardState backside = c.getState(CardStateName.Backside);
            if (original != null && backside != null) {
                front = original.getName();
                back = backside.getName();
                face = c.isBackSide() ? 1 : 0;
            }
        }
        // Loyalty and defense are -1 for cards that are not planeswalkers or battles.
        return new DuelEngine.Stats(c.isCreature(),
                c.getNetPower(), c.getNetToughness(), c.getBasePower(), c.getBaseToughness(),
                c.isPlaneswalker() ? c.getCurrentLoyalty() : -1,
                c.isBattle() ? c.getCurrentDefense() : -1,
                counters,
                c.isSick(), keywords, front, back, face);
    }

    /** The keywords shown on the board. */
    static final Set<String> SHOWN_KEYWORDS = Set.of("flying", "first strike", "double strike",
            "deathtouch", "lifelink", "trample", "haste", "vigilance", "reach",
            "menace", "hexproof", "indestructible", "defender", "infect", "wither",
            "shroud", "skulk", "fear", "intimidate", "ward", "protection", "flash");

    /** A face-down card named by its original face; anything else as {@link #ref(Card)}. */
    static DuelEngine.CardRef refFaceUp(Card c) {
        try {
            CardState os = c.getState(CardStateName.Original);
            // Only a face-down card whose original face has a name is revealed, using that face's
            // name, set, type and oracle text, with no collector number and not marked as a token.
            if (c.isFaceDown() && os != null && os.getName() != null && !os.getName().isEmpty()) {
                CardView.CardStateView v = os.getView();
                String text = v.getOracleText() == null ? "" : v.getOracleText().strip();
                String type = v.getType() == null ? "" : v.getType().toString();
                return new DuelEngine.CardRef(c.getId(), os.getName(),
                        v.getSetCode() == null ? "" : v.getSetCode().toLowerCase(Locale.ROOT), "", false,
                        text.isEmpty() ? type : type + "\n" + text);
            }
        } catch (RuntimeException ignored) { }
        // A face-up card, or any error reading the original face, falls back to the ordinary
        // reference, which reads the card's current state.
        return ref(c);
    }

    /** The card's type line (with P/T for creatures) and text, capped at 500 characters. */
    static String describe(CardView v) {
        try {
            CardView.CardStateView s = v.getCurrentState();
            String type = s.getType() == null ? "" : s.getType().toString();
            // A creature's type line gains its power and toughness, e.g. a 2/2 gets " · 2/2"
            // appended.
            if (s.getType() != null && s.getType().isCreature()) type += " · " + s.getPower() + "/" + s.getToughness();
            String text = v.getText() == null ? "" : v.getText().strip();
            String all = text.isEmpty() ? type : type + "\n" + text;
            // Past 500 characters, the first 499 are kept plus an ellipsis, so the result is
            // exactly 500 long.
            return all.length() <= 500 ? all : all.substring(0, 499) + "…";
        } catch (RuntimeException e) {
            // Any error gives an empty description rather than failing the whole card reference.
            return "";
        }
    }

    /** A live card as the listener sees it; a token copy is named after what it copies. */
    static DuelEngine.CardRef ref(Card c) {
        // Follows copy links through tokens until a non-token or a token with no copy source. A
        // token copy therefore takes the copied card's name, set and collector number, while the
        // id, token flag, description, type line and colors stay the token's own.
        Card art = c;
        while (art.isToken() && art.getCopiedPermanent() != null) art = art.getCopiedPermanent();
        CardView.CardStateView state = art.getView().getCurrentState();
        String name = state.getName(), set = state.getSetCode();
        // An empty view name falls back to the card's own current state, and its set is used only
        // if the view's set is also missing.
        if (name == null || name.isEmpty()) {
            name = art.getCurrentState().getName();
            if (set == null || set.isEmpty()) set = art.getCurrentState().getSetCode();
        }
        // Only tokens get an image key; other cards pass an empty key to TokenPrintings.
        String key = c.isToken() ? c.getImageKey() : "";
        return new DuelEngine.CardRef(c.getId(),
                name == null ? "" : name,
                set == null ? "" : set.toLowerCase(Locale.ROOT),
                art.getPaperCard() == null ? "" : art.getPaperCard().getCollectorNumber(),
                c.isToken(),
                describe(c.getView()),
                typeLine(c.getType()),
                colors(c.getColor()),
                TokenPrintings.script(key),
                TokenPrintings.of(key));
    }

    /** The type line with an em dash between types and subtypes. */
    private static String typeLine(CardTypeView type) {
        // Only " - " separators change, e.g. "Creature - Elf" becomes "Creature — Elf"; a null
        // type gives an empty string.
        return type == null ? "" : type.toString().replace(" - ", " — ");
    }

    /** The card's colors as W/U/B/R/G letters; empty for colorless. */
    private static Set<String> colors(ColorSet colors) {
        // A null color set is treated as colorless; the result is always unmodifiable.
        if (colors == null) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        for (byte c : MagicColor.WUBRG) if (colors.hasAnyColor(c))
            out.add(MagicColor.toShortString(c));
        return Set.copyOf(out);
    }

    /** A card known only by its view, read off its current state. */
    static DuelEngine.CardRef ref(CardView c) {
        // With only a view there is no live card, so no copy link is followed and the collector
        // number stays empty.
        CardView.CardStateView state = c.getCurrentState();
        String key = c.isToken() ? state.getImageKey() : "";
        return new DuelEngine.CardRef(c.getId(),
                state.getName(),
                state.getSetCode() == null ? "" : state.getSetCode().toLowerCase(Locale.ROOT),
                "",
                c.isToken(),
                describe(c),
                typeLine(state.getType()),
                colors(state.getColors()),
                TokenPrintings.script(key),
                TokenPrintings.of(key));
    }

    private static DuelEngine.Zone zone(ZoneView z) {
        // A missing zone, and any zone type without a counterpart here, map to OTHER.
        if (z == null || z.zoneType() == null) return DuelEngine.Zone.OTHER;
        return switch (z.zoneType()) {
            case Library -> DuelEngine.Zone.LIBRARY;
            case Hand -> DuelEngine.Zone.HAND;
            case Battlefield -> DuelEngine.Zone.BATTLEFIELD;
            case Graveyard -> DuelEngine.Zone.GRAVEYARD;
            case Exile -> DuelEngine.Zone.EXILE;
            case Stack -> DuelEngine.Zone.STACK;
            case Command -> DuelEngine.Zone.COMMAND;
            default -> DuelEngine.Zone.OTHER;
        };
    }

    /** Forwards the game-log entries added since the last call, oldest first. */
    private void forwardLog() {
        List<GameLogEntry> all = game.getGameLog().getLogEntries(null);
        // The full list is fetched on each call, and only its growth since the last call matters,
        // e.g. 10 entries with 7 already forwarded gives 3 fresh ones at indexes 2, 1 and 0, sent
        // in that order.
        int fresh = all.size() - loggedEntries;
        List<String> names = setup.seats().stream().map(DuelEngine.Seat::name).toList();
        // the log is newest-first
        for (int i = fresh - 1; i >= 0; i--) {
            GameLogEntry entry = all.get(i);
            // Phase entries are never forwarded, not even as recorded lines.
            if (entry.type() == GameLogEntryType.PHASE) continue;
            // A multi-line entry becomes one DuelLog per non-blank line, each with its own actor.
            for (String line : entry.message().split("\n")) {
                if (line.isBlank()) continue;
                line = line.strip();
                int actor = actor(entry, line, names);
                DuelLog.Kind kind = entry.type() == GameLogEntryType.STACK_ADD
                        ? DuelLog.stackKind(line, actor, names) : kind(entry.type());
                DuelLog log = DuelLog.parse(kind, actor, line, names, this::cardName);
                if (LOGGED.contains(entry.type())) listener.log(log);
                else listener.recorded(log);
            }
        }
        // This becomes the baseline for the next call.
        loggedEntries = all.size();
    }

    private static DuelLog.Kind kind(GameLogEntryType type) {
        // Unlisted types become NOTE; PHASE would be one, but forwardLog skips those entries
        // first.
        return switch (type) {
            case TURN -> DuelLog.Kind.TURN;
            case MULLIGAN -> DuelLog.Kind.MULLIGAN;
            case LAND -> DuelLog.Kind.LAND;
            case STACK_ADD -> DuelLog.Kind.CAST;
            case COMBAT -> DuelLog.Kind.COMBAT;
            case DAMAGE -> DuelLog.Kind.DAMAGE;
            case LIFE -> DuelLog.Kind.LIFE;
            case GAME_OUTCOME -> DuelLog.Kind.OUTCOME;
            default -> DuelLog.Kind.NOTE;
        };
    }

    /** The seat named in the line; otherwise the controller of the entry's source card, except for the outcome. */
    private int actor(GameLogEntry entry, String line, List<String> names) {
        // A seat named in the text wins; the outcome line never falls back to its source card, so
        // without a name its actor is -1.
        int named = DuelLog.actorOf(line, names);
        if (named >= 0) return named;
        if (entry.type() != GameLogEntryType.GAME_OUTCOME
                && entry.sourceCard() != null && entry.sourceCard().getController() != null)
            return seatOf(entry.sourceCard().getController());
        return -1;
    }

    /** The name of the card with this id, or null if there is none. */
    private String cardName(int id) {
        // Read once into a local because game is volatile; handed to DuelLog.parse so it can
        // resolve card ids in a line.
        Game g = game;
        Card c = g == null ? null : g.findById(id);
        return c == null ? null : c.getName();
    }

    /**
     * Pause after the events worth watching — casts, land drops, attacks, and
     * twice as long at the start of a turn — when an AI delay is configured.
     */
    private void pace(GameEvent e) {
        long ms = setup.aiDelayMs();
        // A delay of zero or less turns pacing off entirely.
        if (ms <= 0) return;
        boolean visible = e instanceof GameEventSpellAbilityCast
                || e instanceof GameEventLandPlayed
                || e instanceof GameEventAttackersDeclared
                || e instanceof GameEventTurnBegan;
        if (!visible) return;
        try {
            // E.g. a 400 ms delay pauses 400 ms after a cast, land drop or attack declaration, and
            // 800 ms at the start of a turn.
            Thread.sleep(e instanceof GameEventTurnBegan ? ms * 2 : ms);
        } catch (InterruptedException ie) {
            // An interrupt without stop() just cuts the pause short and the game carries on.
            if (stopped) throw new Stopped();
        }
    }

    @Override
    public void tick() {
        // the game runs on its own thread
    }

    @Override
    public void concede(int seat) {
        // Ignored for a seat outside the table or once a result exists, so a decided or stopped
        // game can't be conceded again.
        if (seat < 0 || seat >= conceded.length || result != null) return;
        conceded[seat] = true;
        // The flag set above is what the game side sees through conceded(int).
        if (lobbies[seat] instanceof HumanSeat) {
            // wake the human's pending prompt; the game itself goes on
            CompletableFuture<Prompt.Answer> p = pending;
            if (p != null) p.cancel(true);
        } else {
            // an AI concession ends the game; in a two-seat game the other seat wins
            int other = conceded.length == 2 ? (1 - seat) : -1;
            // The result is set before stop(), so stop() keeps this concession instead of writing
            // "stopped".
            result = new DuelEngine.Result(other, setup.seats().get(seat).name() + " conceded",
                    game == null ? 0 : game.getPhaseHandler().getTurn());
            stop();
        }
    }

    @Override
    public void stop() {
        // Only the first call records the result, cancels the prompt and interrupts the thread.
        if (stopped) return;
        stopped = true;
        if (result == null) result = new DuelEngine.Result(-1, "stopped", game == null ? 0 : game.getPhaseHandler().getTurn());
        CompletableFuture<Prompt.Answer> p = pending;
        if (p != null) p.cancel(true);
        Game running = game;
        // Ending the game, cancelling the prompt and interrupting the thread together reach the
        // game thread in whichever wait it is blocked.
        if (running != null) running.setGameOver(GameEndReason.Draw);
        thread.interrupt();
    }

    @Override
    public Optional<DuelEngine.Result> result() {
        // Stays empty while the thread runs, even after stop() has set a result, so callers see it
        // only once run() has reached finished().
        return thread.isAlive() ? Optional.empty() : Optional.ofNullable(result);
    }

    /** Thrown into the game loop when the session is torn down. */
    static final class Stopped extends RuntimeException {
        Stopped() {
            // No cause, no suppression and no stack trace: it only unwinds the game loop, and the
            // shown code catches it without logging.
            super("duel stopped", null, false, false);
        }
    }
}
