package com.renbefen.mc.core.deck;

import java.util.ArrayList;
import java.util.List;

/** A deck as three boards: the command zone, the main deck and the sideboard. */
public record DeckList(List<Entry> commanders, List<Entry> main, List<Entry> sideboard) {

    /** A number of copies of one card. */
    public record Entry(CardInfo card, int qty) {
    }

    /** Every entry: commanders first, then the main deck, then the sideboard. */
    public List<Entry> everything() {
        List<Entry> all = new ArrayList<>(commanders.size() + main.size() + sideboard.size());
        all.addAll(commanders);
        all.addAll(main);
        all.addAll(sideboard);
        return all;
    }

    public int mainCount() {
        return count(main);
    }

    public int commanderCount() {
        return count(commanders);
    }

    public int sideCount() {
        return count(sideboard);
    }

    private static int count(List<Entry> board) {
        return board.stream().mapToInt(Entry::qty).sum();
    }
}
