/* Plain stand-in for the Forge MTG engine's GameLogEntry: only the members this mod calls. */
package forge.game;

import forge.game.card.CardView;

/** One line of the game log, with the card it is about, if any. */
public record GameLogEntry(GameLogEntryType type, String message, CardView sourceCard) {
}
