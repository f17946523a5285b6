/*
 * Maps each difficulty to a shift of the deck bracket and a shift of the piloting skill. Both
 * shifts are clamped so that they never leave the valid range.
 */
package com.renbefen.mc.core.npc;

/**
 * How hard NPC duelists play: shifts the bracket their deck is drawn from and the skill that
 * pilots it.
 */
public enum Difficulty {
    EASY(-1, -2),
    NORMAL(0, 0),
    HARD(1, 1),
    BRUTAL(2, 2);

    /** Brackets added to (or taken from) the wanted deck bracket. */
    public final int brackets;
    /** Steps up (or down) the skill that pilots the deck. */
    public final int skill;

    Difficulty(int brackets, int skill) {
        this.brackets = brackets;
        this.skill = skill;
    }

    /** The bracket to draw a deck from: shifted, kept within 1..5. */
    public Bracket deck(Bracket wanted) {
        // The sum is widened to long for Math.clamp, which returns an int. BRUTAL on level 4 gives
        // 6, clamped to 5. EASY on level 1 gives 0, clamped to 1.
        return Bracket.of(Math.clamp(wanted.level + (long) brackets, 1, 5));
    }

    /** The skill to pilot with: shifted, within the tiers that exist. */
    public Bracket.Skill pilot(Bracket.Skill of) {
        var all = Bracket.Skill.values();
        // Skill moves by ordinal. EASY on the second tier steps two down and stops at the first
        // tier.
        return all[Math.clamp((long) of.ordinal() + skill, 0, all.length - 1)];
    }

    /** Whether bosses play their best decks: only on difficulties that raise the bracket. */
    public boolean bossesPlayTheirBest() {
        return brackets > 0;
    }
}
