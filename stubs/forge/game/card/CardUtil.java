/* Plain stand-in for the Forge MTG engine's CardUtil: only the members this mod calls. */
package forge.game.card;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CardUtil {
    private CardUtil() {}

    /** The keywords that don't stack, as read at boot. */
    public static final Collection<String> NON_STACKING_LIST = new CopyOnWriteArrayList<>();
}
