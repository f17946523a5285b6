package com.renbefen.mc.core.booster;

import java.util.Locale;

/** The booster products a set can be sold as; a set lists the kinds it makes in this order. */
public enum BoosterKind {
    DRAFT("Draft Booster", 36),
    PLAY("Play Booster", 36),
    SET("Set Booster", 30),
    COLLECTOR("Collector Booster", 12);

    /** Display name, e.g. in "Abc Set Play Booster [ABC]". */
    public final String label;
    /** Boosters in a sealed box of this kind. */
    public final int perBox;

    BoosterKind(String label, int perBox) {
        this.label = label;
        this.perBox = perBox;
    }

    /** The lower-case key: a set's "prices" key, a stamp's "kind", a sprite suffix. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The kind with that id; a missing or unknown id is a draft booster. */
    public static BoosterKind of(String id) {
        for (BoosterKind k : values()) if (k.id().equals(id)) return k;
        return DRAFT;
    }
}
