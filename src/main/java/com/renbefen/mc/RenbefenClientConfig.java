/*
 * Declares the client-side config: a static initializer defines each setting on one builder and
 * then builds them into SPEC, which RenbefenMod registers as the CLIENT config. The table effect
 * level, plane hints and match records carry the same meaning as the fields of PlayerPrefs.Prefs,
 * whose defaults agree with the ones here. Each setting is read through its handle by the client
 * code that uses it.
 */
package com.renbefen.mc;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-only presentation settings for the duel table and screen, kept apart from the (server)
 * {@link RenbefenConfig}.
 */
public final class RenbefenClientConfig {

    /**
     * How much of the particle effects the duel table shows. Each level includes the ones below it.
     */
    public enum TableEffects {
        /** No particles on the table at all. */
        NONE,
        /** Only the combat indicators: who attacks and who blocks which attacker. */
        COMBAT,
        /** Combat plus keyword traces, summoning sickness, life changes, and spell cues. */
        ALL
    }

    /**
     * Built last in the static initializer, after every value below has been defined on the same
     * builder.
     */
    public static final ModConfigSpec SPEC;

    /** Particle effects on the table; see {@link TableEffects}. */
    public static final ModConfigSpec.EnumValue<TableEffects> TABLE_EFFECTS;
    /** Floating text over cards (P/T, loyalty, counters) on the arena table. */
    public static final ModConfigSpec.BooleanValue FLOATING_TEXT;
    /** Card names floated over each card on the arena table. */
    public static final ModConfigSpec.BooleanValue CARD_NAME_LABELS;
    /** Plane-rule chat; events, losses and penalties are always told, whatever this says. */
    public static final ModConfigSpec.BooleanValue PLANE_HINTS;
    /** Handed the game log of each PvP match you took part in, as a signed book. */
    public static final ModConfigSpec.BooleanValue MATCH_RECORDS;
    /** Creatures stand on the duel table as small 3D figures. */
    public static final ModConfigSpec.BooleanValue CREATURE_FIGURES;
    /** Scale of those figures, as a multiple of their usual size. */
    public static final ModConfigSpec.DoubleValue FIGURE_SCALE;
    /** End Turn and All Out need a second click (the button turns red) before they're sent, so they
     *  can't be hit by accident. */
    public static final ModConfigSpec.BooleanValue CONFIRM_RISKY_BUTTONS;
    /** A larger preview of a card, with what you can do with it, beside the duel screen, following
     *  the hovered card. */
    public static final ModConfigSpec.BooleanValue CARD_PREVIEW;

    static {
        // Every define call registers its key on this one builder, and the resulting handles only
        // belong to SPEC because build() runs after all of them.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Only governs drawing on this client; the server's creature_models decides whether the
        // figures exist, so turning this on can't bring them back when the server has them off.
        CREATURE_FIGURES = b.comment("Draw the small 3D creature standing on each creature card at the duel table. Turn off for a flat table",
                "(or for speed with many creatures); the server's creature_models setting decides whether they exist at all.")
                .define("creature_figures", true);
        // Bounds 0.25 to 3.0 with default 1.0, so a figure is drawn between a quarter of and three
        // times its usual size.
        FIGURE_SCALE = b.comment("How big those figures are drawn, as a multiple of their usual size.")
                .defineInRange("figure_scale", 1.0, 0.25, 3.0);

        // Default on, so both buttons need the second click unless a player opts out.
        CONFIRM_RISKY_BUTTONS = b.comment("End Turn and All Out on the duel screen need a second click (the button turns red) so they can't be hit by accident.",
                "Turn off to act on the first click.")
                .define("confirm_risky_buttons", true);

        CARD_PREVIEW = b.comment("Show the large card (with what you can do with it) beside the duel screen when the mouse is over a card.")
                .define("card_preview", true);

        // Default COMBAT; because PlayerPrefs.sees compares ordinals, reordering the TableEffects
        // constants would change which effects each level includes.
        TABLE_EFFECTS = b.comment("Particle effects on the duel table, as you see them. NONE: no particles. COMBAT: only the marks showing who attacks",
                "and who blocks which attacker. ALL: also keyword traces (flying, deathtouch...), summoning sickness, life changes and spell cues.")
                .defineEnum("table_effects", TableEffects.COMBAT);
        // Off hides only the floating P/T, loyalty and counter text; per its comment the counter
        // icons on the cards remain.
        FLOATING_TEXT = b.comment("Floating text over cards on the duel table: power/toughness, loyalty and counter counts.",
                "Turn off for a cleaner table (counter icons stay on the cards).")
                .define("floating_text", true);
        // Off still keeps the #2-style number on cards sharing a name, so duplicates stay
        // distinguishable.
        CARD_NAME_LABELS = b.comment("Float each card's name over it on the duel table (a double-faced card also says which side is up).",
                "Off, a card that shares its name with another on the table still shows its number (#2) so they can be told apart.")
                .define("card_name_labels", true);
        // Default false, matching Prefs.DEFAULT.planeHints, so a client that never reports and one
        // that keeps the default behave alike.
        PLANE_HINTS = b.comment("Explain a plane's rules in chat as they apply to you (your size in Bloomburrow and Segovia, kinship and clans,",
                "Rabiah's Old School). Events, losses and penalties are always told.")
                .define("plane_hints", false);
        // Default false, matching Prefs.DEFAULT.matchRecords.
        MATCH_RECORDS = b.comment("Keep a record of your PvP matches: when one ends you're handed a signed book of every game action in it. Duels",
                "against mages keep none.")
                .define("match_records", false);

        // Must stay the last step, after every define call above.
        SPEC = b.build();
    }

    /**
     * Holds static settings only; never instantiated.
     */
    private RenbefenClientConfig() {}
}
