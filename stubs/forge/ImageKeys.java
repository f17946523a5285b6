/* Plain stand-in for the Forge MTG engine's ImageKeys: only the members this mod calls. */
package forge;

import java.util.Map;

public final class ImageKeys {
    private ImageKeys() {}

    /** Plain: no pictures are fetched or drawn, so the folders are not used. */
    public static void initializeDirs(String cards, Map<String, String> cardsSubdirs, String tokens, String icons,
            String boosters, String fatPacks, String boosterBoxes, String precons, String tournamentPacks) {
    }
}
