/* Small working replacement for the mtgcard mod's ScryfallModels, written from this mod's calls: the card model its stack builder reads. */
package com.spider.mtgcard.content.pack.cache;

import java.util.List;
import java.util.Map;

public final class ScryfallModels {
    private ScryfallModels() {}

    public static class Card {
        public String id, oracleId, lang, name, set, collectorNumber, rarity, layout, typeLine;
        public List<String> colors, colorIdentity;
        public Map<String, String> legalities, imageUris;
        public List<Face> faces;

        public static class Face {
            public String name, typeLine;
            public Map<String, String> imageUris;
        }
    }
}
