/* Plain stand-in for the Forge MTG engine's CardStateName: only the members this mod calls. */
package forge.card;

public enum CardStateName {
    Original, Backside
}
