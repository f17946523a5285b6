/* Plain stand-in for the Forge MTG engine's Lang: only the members this mod calls. */
package forge.util;

public final class Lang {
    private Lang() {}

    /** Plain: there are no localized phrases to set up. */
    public static void createInstance(String locale) {
    }
}
