/* Plain stand-in for the Forge MTG engine's GameLogEntryType: only the members this mod calls. */
package forge.game;

public enum GameLogEntryType {
    TURN, MULLIGAN, LAND, STACK_ADD, COMBAT, DAMAGE, LIFE, GAME_OUTCOME, PHASE
}
