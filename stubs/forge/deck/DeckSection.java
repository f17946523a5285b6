/* Plain stand-in for the Forge MTG engine's DeckSection: only the members this mod calls. */
package forge.deck;

public enum DeckSection {
    Commander, Main, Sideboard
}
