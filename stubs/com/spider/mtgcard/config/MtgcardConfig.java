/* Small working replacement for the mtgcard mod's MtgcardConfig, written from this mod's calls: one in-memory config object. */
package com.spider.mtgcard.config;

public final class MtgcardConfig {
    private static final MtgcardConfig INSTANCE = new MtgcardConfig();

    /** Item id of the card store's currency. */
    public String Price_Item = "";

    public static MtgcardConfig get() { return INSTANCE; }
}
