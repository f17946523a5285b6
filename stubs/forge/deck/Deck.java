/* Plain stand-in for the Forge MTG engine's Deck: only the members this mod calls. */
package forge.deck;

import java.util.EnumMap;
import java.util.Map;

/** A named deck of sections. */
public class Deck {
    private final String name;
    private final Map<DeckSection, CardPool> sections = new EnumMap<>(DeckSection.class);

    public Deck(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public CardPool getOrCreate(DeckSection section) {
        return sections.computeIfAbsent(section, s -> new CardPool());
    }
}
