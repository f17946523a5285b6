/* Plain stand-in for the Forge MTG engine's StaticData: only the members this mod calls. */
package forge;

import forge.card.CardDb;
import forge.card.CardEdition;
import forge.card.CardRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The process-wide card data; the last one built is the one {@link #instance()} returns. */
public class StaticData {
    private static volatile StaticData lastInstance;

    private final CardEdition.Collection editions;
    private final CardDb commonCards;
    private final Map<String, CardRules> tokens = new HashMap<>();

    /** Plain: the block, set-lookup and conformance settings play no part. */
    public StaticData(CardStorageReader cardReader, CardStorageReader tokenReader, CardStorageReader customCardReader,
            CardStorageReader customTokenReader, String editionsDir, String customEditionsDir, String blockDataDir,
            String setLookupDir, String cardArtPreference, boolean enableUnknownCards, boolean loadNonLegalCards,
            boolean allowCustomCardsInDecksConformance, boolean enableSmartCardArtSelection) {
        editions = new CardEdition.Collection(editionsDir, customEditionsDir);
        List<CardRules> rules = new ArrayList<>(cardReader.loadCards());
        if (customCardReader != null) rules.addAll(customCardReader.loadCards());
        commonCards = new CardDb(rules, editions, cardArtPreference != null && cardArtPreference.startsWith("LATEST"));
        for (CardRules token : tokenReader.loadCards()) tokens.put(token.getScriptName(), token);
        lastInstance = this;
    }

    public static StaticData instance() {
        return lastInstance;
    }

    public CardEdition.Collection getEditions() {
        return editions;
    }

    public CardDb getCommonCards() {
        return commonCards;
    }

    /** The token script of that file name, or null when there is none. */
    public CardRules getTokenScript(String scriptName) {
        return tokens.get(scriptName);
    }
}
