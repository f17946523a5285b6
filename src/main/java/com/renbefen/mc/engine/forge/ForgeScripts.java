/*
 * Answers whether Forge's engine can make a card, either from a fetched script's text or from a
 * name already in the card db. Both paths read the rules and then build the card into one shared
 * scratch game. Answers by name are cached in BUILT for the JVM's life; answers for script text
 * are not. Building is serialized because every build takes ids from, and attaches to, that one
 * scratch game.
 */
package com.renbefen.mc.engine.forge;

import forge.StaticData;
import forge.ai.LobbyPlayerAi;
import forge.card.CardRarity;
import forge.card.CardRules;
import forge.deck.Deck;
import forge.game.Game;
import forge.game.GameRules;
import forge.game.GameType;
import forge.game.Match;
import forge.game.card.CardFactory;
import forge.game.player.RegisteredPlayer;
import forge.item.PaperCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether Forge can build a card: a script is read with Forge's own reader and a card is built from it
 * against a scratch game. Whatever throws along the way is reported as the reason it can't.
 */
final class ForgeScripts {
    private ForgeScripts() {
    }

    /**
     * Holds failures as well as successes, and computeIfAbsent computes each name at most once, so
     * a later change to a card's script doesn't alter the cached answer.
     */
    private static final Map<String, Optional<String>> BUILT = new ConcurrentHashMap<>();
    /**
     * Created lazily on the first build and touched only under build's lock.
     */
    private static Game scratch;

    /** The reason Forge can't build the card that script describes, or empty for one it can. */
    static Optional<String> problem(String fileName, List<String> script) {
        try {
            // example.txt becomes example; a name without the suffix passes unchanged.
            String normalized = fileName.endsWith(".txt")
                    ? fileName.substring(0, fileName.length() - 4) : fileName;
            CardRules rules = new CardRules.Reader().readCard(script, normalized);
            if (rules == null) {
                return Optional.of("not a card script");
            }
            // A card with placeholder faces is accepted, without building, when every face it names is
            // already in the card db.
            if (!rules.getPlaceholderFaceNames().isEmpty()) {
                for (String face : rules.getPlaceholderFaceNames()) {
                    if (StaticData.instance().getCommonCards().getFaceByName(face) == null) {
                        return Optional.of("no face named " + face);
                    }
                }
                return Optional.empty();
            }
            // A throwaway PaperCard with an empty edition and Common rarity, made only to attempt
            // the build.
            build(new PaperCard(rules, "", CardRarity.Common));
            return Optional.empty();
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught too, so a script that reaches a class missing at run time is
            // reported rather than ending the calling thread.
            return Optional.of(cause(e));
        }
    }

    /** Can Forge build this card from its db? The answer is remembered per name. */
    static Optional<String> problem(String forgeName) {
        return BUILT.computeIfAbsent(forgeName, name -> {
            try {
                PaperCard card = StaticData.instance().getCommonCards().getCard(name);
                if (card == null) {
                    return Optional.of("no such card");
                }
                build(card);
                return Optional.empty();
            } catch (RuntimeException | LinkageError e) {
                return Optional.of(cause(e));
            }
        });
    }

    /** A card is built against a live game; one scratch game serves every check. */
    private static synchronized void build(PaperCard card) {
        Game game = scratch();
        // Each build takes a fresh id from the scratch game, and the built card is not kept.
        CardFactory.getCard(card, null, game.nextCardId(), game);
    }

    private static Game scratch() {
        if (scratch == null) {
            List<RegisteredPlayer> players = new ArrayList<>();
            // Two AI seats from which the Constructed match creates its one game.
            for (String name : List.of("Shandalaresque card check A", "Shandalaresque card check B")) {
                RegisteredPlayer rp = new RegisteredPlayer(new Deck(name));
                rp.setPlayer(new LobbyPlayerAi(name, null));
                players.add(rp);
            }
            scratch = new Match(new GameRules(GameType.Constructed), players,
                    "Shandalaresque card check").createGame();
        }
        return scratch;
    }

    private static String cause(Throwable e) {
        Throwable t = e;
        // The self-cause guard stops the walk on a throwable that names itself as its cause.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        // The innermost cause's message, or its class name when it has none.
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
