/*
 * Reads how a mage regards the player from two sets of color letters. Shared colors are checked
 * before enemy colors, so a mage that both shares and opposes the player's colors counts as
 * kindred.
 */
package com.renbefen.mc.core.npc;

/** How two mages stand toward each other, read from their colors. */
public enum Alignment {
    /** They share at least one color. */
    KINDRED,
    /** Neither shared nor enemy colors. */
    WARY,
    /** The player has a color opposed to one of the mage's. */
    HOSTILE;

    /** Which colors each color opposes. */
    static final java.util.Map<String, java.util.Set<String>> ENEMIES = java.util.Map.of(
            "W", java.util.Set.of("B", "R"), "U", java.util.Set.of("R", "G"), "B", java.util.Set.of("W", "G"),
            "R", java.util.Set.of("W", "U"), "G", java.util.Set.of("U", "B"));

    public static Alignment of(java.util.Set<String> mage, java.util.Set<String> player) {
        if (mage.isEmpty() || player.isEmpty()) {
            return WARY; // With no colors to read, stay wary.
        }
        // One shared color settles it: mage {W, B} against player {B, R} is KINDRED, even though W
        // opposes R.
        for (String c : mage) {
            if (player.contains(c)) {
                return KINDRED;
            }
        }
        for (String c : mage) {
            // A mage color with no entry in ENEMIES, such as a lowercase or unknown letter,
            // opposes nothing.
            for (String e : ENEMIES.getOrDefault(c, java.util.Set.of())) {
                if (player.contains(e)) {
                    return HOSTILE;
                }
            }
        }
        return WARY;
    }
}
