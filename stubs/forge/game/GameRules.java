/* Plain stand-in for the Forge MTG engine's GameRules: only the members this mod calls. */
package forge.game;

import java.util.EnumSet;

/** A match's type, its variants and how many games it has. */
public class GameRules {
    private final GameType gameType;
    private EnumSet<GameType> appliedVariants = EnumSet.noneOf(GameType.class);
    private int gamesPerMatch = 1;

    public GameRules(GameType gameType) {
        this.gameType = gameType;
    }

    public GameType getGameType() {
        return gameType;
    }

    public EnumSet<GameType> getAppliedVariants() {
        return appliedVariants;
    }

    public void setAppliedVariants(EnumSet<GameType> variants) {
        this.appliedVariants = EnumSet.copyOf(variants);
    }

    public int getGamesPerMatch() {
        return gamesPerMatch;
    }

    public void setGamesPerMatch(int games) {
        this.gamesPerMatch = games;
    }
}
