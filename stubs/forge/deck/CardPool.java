/* Plain stand-in for the Forge MTG engine's CardPool: only the members this mod calls. */
package forge.deck;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Card names with how many copies of each. */
public class CardPool {
    private final Map<String, Integer> counts = new LinkedHashMap<>();

    public void add(String cardName, int amount) {
        if (amount > 0) counts.merge(cardName, amount, Integer::sum);
    }

    /** Each name with its count, in the order first added. */
    public Map<String, Integer> toMap() {
        return Collections.unmodifiableMap(counts);
    }
}
