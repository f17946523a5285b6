/* Plain stand-in for the Forge MTG engine's AiProfileUtil: only the members this mod calls. */
package forge.ai;

public final class AiProfileUtil {
    private AiProfileUtil() {}

    /** Plain: the AI makes no choices that a profile could tune, so none are read. */
    public static void loadAllProfiles(String dir) {
    }
}
