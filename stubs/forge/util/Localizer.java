/* Plain stand-in for the Forge MTG engine's Localizer: only the members this mod calls. */
package forge.util;

public final class Localizer {
    private static final Localizer INSTANCE = new Localizer();

    private Localizer() {}

    public static Localizer getInstance() {
        return INSTANCE;
    }

    /** Plain: there are no translations to load. */
    public void initialize(String locale, String dir) {
    }
}
