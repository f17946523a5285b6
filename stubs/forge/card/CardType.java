/* Plain stand-in for the Forge MTG engine's CardType: only the members this mod calls. */
package forge.card;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A type line as the script writes it; plain: no split into types and subtypes. */
public final class CardType implements CardTypeView {
    private final String line;
    private final String[] words;

    public CardType(String line) {
        this.line = line == null ? "" : line.strip();
        this.words = this.line.split("\\s+");
    }

    @Override
    public boolean isCreature() {
        return hasType("Creature");
    }

    @Override
    public boolean hasType(String word) {
        for (String w : words) if (w.equalsIgnoreCase(word)) return true;
        return false;
    }

    @Override
    public String toString() {
        return line;
    }

    /** The type lists read at boot. */
    public static final class Constant {
        private Constant() {}

        public static final Flag LOADED = new Flag();
        public static final Set<String> BASIC_TYPES = ConcurrentHashMap.newKeySet();

        public static final class Flag {
            private volatile boolean set;

            public boolean isSet() {
                return set;
            }

            public void set() {
                set = true;
            }
        }
    }

    public static final class Helper {
        private Helper() {}

        /** Takes one section of the type lists; the "BasicTypes" section fills {@link Constant#BASIC_TYPES}. */
        public static void parseTypes(String section, List<String> lines) {
            if (section.equalsIgnoreCase("BasicTypes")) Constant.BASIC_TYPES.addAll(lines);
        }
    }
}
