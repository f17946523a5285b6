package com.renbefen.mc.core.npc;

/** The five deck power brackets, 1 (weakest) to 5, each with the skill its pilot plays at. */
public enum Bracket {
    EXHIBITION(1, "Exhibition", Skill.NOVICE),
    CORE(2, "Core", Skill.APPRENTICE),
    UPGRADED(3, "Upgraded", Skill.ADEPT),
    OPTIMIZED(4, "Optimized", Skill.EXPERT),
    COMPETITIVE(5, "Competitive", Skill.MASTER);

    /** How well an AI pilot plays, weakest first. */
    public enum Skill { NOVICE, APPRENTICE, ADEPT, EXPERT, MASTER }

    public final int level;
    public final String label;
    public final Skill skill;

    Bracket(int level, String label, Skill skill) {
        this.level = level;
        this.label = label;
        this.skill = skill;
    }

    /** The bracket of that level; a level outside 1..5 is kept within it. */
    public static Bracket of(int level) {
        return values()[Math.clamp(level, 1, 5) - 1];
    }
}
