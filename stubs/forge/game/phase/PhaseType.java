/* Plain stand-in for the Forge MTG engine's PhaseType: only the members this mod calls. */
package forge.game.phase;

/** The phases of a turn, in order; plain: each is only a step the game passes through. */
public enum PhaseType {
    UNTAP("Untap"), UPKEEP("Upkeep"), DRAW("Draw"), MAIN1("Main 1"), COMBAT("Combat"), MAIN2("Main 2"), END("End");

    public final String nameForUi;

    PhaseType(String nameForUi) {
        this.nameForUi = nameForUi;
    }
}
