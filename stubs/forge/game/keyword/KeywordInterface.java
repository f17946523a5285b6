/* Plain stand-in for the Forge MTG engine's KeywordInterface: only the members this mod calls. */
package forge.game.keyword;

/** One keyword on a card, as its script writes it, e.g. "Flying" or "Ward:2". */
public interface KeywordInterface {
    String getOriginal();
}
