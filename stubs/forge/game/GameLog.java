/* Plain stand-in for the Forge MTG engine's GameLog: only the members this mod calls. */
package forge.game;

import com.google.common.collect.Lists;
import forge.game.card.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What happened in a game, in words. */
public class GameLog {
    private final List<GameLogEntry> entries = new ArrayList<>();

    public void add(GameLogEntryType type, String message, CardView sourceCard) {
        entries.add(new GameLogEntry(type, message, sourceCard));
    }

    /** The entries of that type (every entry for null), newest first. */
    public List<GameLogEntry> getLogEntries(GameLogEntryType type) {
        List<GameLogEntry> newestFirst = Collections.unmodifiableList(Lists.reverse(entries));
        return type == null ? newestFirst : newestFirst.stream().filter(e -> e.type() == type).toList();
    }
}
