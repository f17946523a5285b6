/*
 * Declares the server config: a static initializer creates every setting by chaining comment and a
 * define call on one builder, with SPEC built last. RenbefenMod registers SPEC as the SERVER
 * config and pushes DUEL_BANS into DeckValidator whenever it loads, reloads or unloads; the other
 * settings are read through their handles where they're used. Several entries only matter under
 * one PROGRESSION mode: NEW_PHYREXIA_CARDS for CLASSIC, PLANES_TO_CONQUER for ANY, CHOSEN_PLANES
 * for CHOSEN and PLANE_ORDER for LINEAR. Ranges set in defineInRange are the only checks here;
 * free-text values such as plane ids or the duel engine are not checked against anything.
 */
package com.renbefen.mc;

import com.renbefen.mc.core.npc.Difficulty;
import com.renbefen.mc.core.progress.Progression;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class RenbefenConfig {

    /** Who gets to import Moxfield decks at all. */
    public enum ImportAccess { EVERYONE, OPERATORS, NOBODY }

    /** What decides which set a generated booster comes from. */
    public enum BoosterWeighting { PRICE, UNIFORM }

    /**
     * Created at the end of the static initializer, once every setting below has been defined on
     * the builder.
     */
    public static final ModConfigSpec SPEC;

    /** Item MtgCard's Card Store charges for cards (1 item per USD of the card's price). */
    public static final ModConfigSpec.ConfigValue<String> CARD_STORE_CURRENCY;
    /** Give every new player a preconstructed deck in a deckbox and a booster box. */
    public static final ModConfigSpec.BooleanValue STARTER_DECK;
    /** The format the starter deck comes out of; empty = the first format NPCs play. */
    public static final ModConfigSpec.ConfigValue<String> STARTER_FORMAT;
    /** Which engine runs duels: {@code "forge"} (full rules + AI) or {@code "tabletop"}. */
    public static final ModConfigSpec.ConfigValue<String> DUEL_ENGINE;
    /** Pause after each visible AI action (cast/land/attack) so the player can follow it. */
    public static final ModConfigSpec.LongValue AI_DELAY_MS;
    /** Ignited sparks grant a passive blessing of the player's strongest color. */
    public static final ModConfigSpec.BooleanValue SPARK_BLESSINGS;
    /** Whether formats' ban lists apply to decks. Off: banned cards may be played and restricted
     *  cards aren't held to one copy; every other rule of a format (deck size, copies, which sets
     *  are legal, the command zone) still applies. */
    public static final ModConfigSpec.BooleanValue DUEL_BANS;
    /** How hard the world's mages are ({@link com.renbefen.mc.core.npc.Difficulty}): their decks
     *  and how they're played. */
    public static final ModConfigSpec.EnumValue<Difficulty> DIFFICULTY;
    /** Cards a lost duel costs from the deck played; 0 turns ante losses off. */
    public static final ModConfigSpec.IntValue ANTE_CARDS;
    /** Losing a duel loses the whole deck played, every card in its deckbox. */
    public static final ModConfigSpec.BooleanValue ROGUELIKE;
    /** In the CLASSIC progression, how many cards (inventory + ender chest + deckboxes in them)
     *  unlock the plane of Phyrexia — or having slain the Ender Dragon. 0 = no gate there. */
    public static final ModConfigSpec.IntValue NEW_PHYREXIA_CARDS;
    /** Whether walking away from the home plane needs an ignited spark. */
    public static final ModConfigSpec.BooleanValue PLANESWALK_NEEDS_SPARK;
    /** Spawn a 3D creature entity on the arena table for each creature card in play. */
    public static final ModConfigSpec.BooleanValue CREATURE_MODELS;
    /** The plane whose bosses roam the overworld ({@code data/<ns>/bosses/*.json}). */
    public static final ModConfigSpec.ConfigValue<String> OVERWORLD_PLANE;
    /** Eldrazi rifts open near players: blight drains the land until its three heralds are beaten
     *  in duels, then the rift can be sealed. */
    public static final ModConfigSpec.BooleanValue ELDRAZI_RIFTS;
    /** Per-player chance per day cycle (20 minutes) that a rift opens somewhere near them. */
    public static final ModConfigSpec.DoubleValue RIFT_CHANCE;
    /** Which printed token art a token wears on the duel table. */
    public static final ModConfigSpec.ConfigValue<String> TOKEN_ART;
    /** Pull the newest card database and sets from Forge's GitHub every so often, so cards from new
     *  sets work without waiting for a new version of the mod. Only data is fetched, never code. */
    public static final ModConfigSpec.BooleanValue CARD_DATA_UPDATES;
    /** Each card on the duel table stands upright to the player who owns it, like a real table —
     *  turned off, cards face their opponent instead. */
    public static final ModConfigSpec.BooleanValue CARDS_FACE_OWNER;
    /** Who may import Moxfield decks ({@code /renbefen deck import <url>}). */
    public static final ModConfigSpec.EnumValue<ImportAccess> DECK_IMPORT;
    /** How many decks a survival player may import without owning the cards; the cards are made for
     *  them. -1 = no limit, 0 = none. */
    public static final ModConfigSpec.IntValue FREE_DECK_IMPORTS;
    /** Multiplier on how many mages roam: 1.0 is two in Renbefen and one elsewhere; 0 turns the
     *  roamers off. */
    public static final ModConfigSpec.DoubleValue MAGE_SPAWN_RATE;
    /** Multiplier on every chance in {@code data/renbefen/loot_modifiers/card_*.json}; 0 means no
     *  card drops from the world, 3.0 three times as many. */
    public static final ModConfigSpec.DoubleValue CARD_DROP_RATE;
    /** Additional multiplier on card drops while in Renbefen. */
    public static final ModConfigSpec.DoubleValue RENBEFEN_LOOT_MULTIPLIER;
    /** Enforce a legal deck in Renbefen: no qualifying deckbox means a warning and the overworld. */
    public static final ModConfigSpec.BooleanValue RENBEFEN_REQUIRES_DECK;
    /** How a generated booster's set is drawn relative to the others ({@link BoosterWeighting}). */
    public static final ModConfigSpec.EnumValue<BoosterWeighting> BOOSTER_WEIGHTING;
    /** Set whitelist for generated boosters (codes, e.g. {@code "mh3"}); empty = every set in the
     *  pool. Applied before {@link #BOOSTER_BLOCKED_SETS}. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BOOSTER_ALLOWED_SETS;
    /** Set blacklist for generated boosters (codes); applied after the whitelist. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BOOSTER_BLOCKED_SETS;
    /** Set boosters handed to every player each world day; 0 = off. */
    public static final ModConfigSpec.IntValue DAILY_BOOSTERS;
    /** Single cards handed to every player each in-game day, drawn from {@link #DAILY_CARD_POOL};
     *  0 = off. */
    public static final ModConfigSpec.IntValue DAILY_CARDS;
    /** The card pool ({@code data/renbefen/card_pools/<name>.json}) the daily cards come from;
     *  empty or unknown = any pool. */
    public static final ModConfigSpec.ConfigValue<String> DAILY_CARD_POOL;
    /** Whether dying burns the Planeswalker's Journal and takes back the most recent trial on a
     *  plane not yet conquered; never with keep_inventory on. */
    public static final ModConfigSpec.BooleanValue DEATH_COSTS_MISSION;
    /** What opens the planes to one another ({@link Progression.Mode}). */
    public static final ModConfigSpec.EnumValue<Progression.Mode> PROGRESSION;
    /** For the ANY progression: how many conquered planes open the plane of Phyrexia. */
    public static final ModConfigSpec.IntValue PLANES_TO_CONQUER;
    /** For the CHOSEN progression: the planes (plane ids, e.g. {@code "ixalan"}) whose conquest opens
     *  New Phyrexia. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CHOSEN_PLANES;
    /** For the LINEAR progression: the planes (plane ids, e.g. {@code "ixalan"}) open one after
     *  another in this order; New Phyrexia opens after the last. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PLANE_ORDER;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Stored as a plain string with default "minecraft:diamond"; at one item per US dollar, a
        // card priced at 4 USD costs 4 diamonds by default. Nothing here checks that the string
        // names a real item.
        CARD_STORE_CURRENCY = b
                .comment("Item MtgCard's Card Store charges for cards (1 item per US dollar of the card's price).",
                        "Diamonds by default (an old default of nether stars is read as diamonds).")
                .define("card_store_currency", "minecraft:diamond");
        // Default on, so every new player gets a preconstructed deck and a booster box unless this
        // is turned off.
        STARTER_DECK = b
                .comment("Give every new player a deckbox with one of Wizards' preconstructed decks (MTGJSON's) and a booster box of a random set.")
                .define("starter_deck", true);
        // Kept as a free string; the spec doesn't check it against any known format.
        STARTER_FORMAT = b
                .comment("Format of the starter deck. Empty = the first format NPCs play (/renbefen formats npc).")
                .define("starter_format", "");
        // Any string passes the spec; only "forge" and "tabletop" are described, and the fallback
        // to tabletop when Forge fails to load happens elsewhere.
        DUEL_ENGINE = b
                .comment("Which engine runs duels: 'forge' (full MTG rules + AI opponents) or 'tabletop' (no rules,",
                        "players declare the result). Falls back to tabletop if Forge fails to load.")
                .define("duel_engine", "forge");
        // A LongValue bounded 0 to 10000, default 700: at 0 the AI acts without pausing, at the
        // maximum it waits ten seconds after each visible action.
        AI_DELAY_MS = b
                .comment("Pause after each visible AI action (cast, land, attack) so you can follow the game, in ms.")
                .defineInRange("ai_delay_ms", 700L, 0L, 10000L);
        // Default on.
        SPARK_BLESSINGS = b
                .comment("Ignited sparks grant a passive blessing of the player's strongest color.")
                .define("spark_blessings", true);
        // The one server value that RenbefenMod copies into DeckValidator on config load, reload
        // and unload, so a change takes effect through those events rather than being read here
        // per deck.
        DUEL_BANS = b
                .comment("Formats' ban lists apply to decks. Off: banned cards may be played and restricted cards aren't held to one copy;",
                        "every other rule of a format (deck size, copies, which sets, the command zone) still applies.")
                .define("duel_bans", true);
        // Default NORMAL; per its text, a mage already spawned keeps its deck but changes how it
        // plays at once.
        DIFFICULTY = b
                .comment("How hard the world's mages are. EASY: their decks a bracket weaker, and played two steps worse. NORMAL: as the place",
                        "asks. HARD: a bracket stronger, one step better. BRUTAL: two brackets stronger, two steps better. Bosses keep their",
                        "own decks, played accordingly; from HARD up they take their strongest list first. A mage already in the world",
                        "keeps its deck; how it's played changes at once.")
                .defineEnum("difficulty", Difficulty.NORMAL);
        // Range 0 to 100000, default 500; used only under the CLASSIC progression, where 0 removes
        // the card gate.
        NEW_PHYREXIA_CARDS = b
                .comment("In the CLASSIC progression, New Phyrexia is sealed until a player has slain the Ender Dragon or owns this many",
                        "cards (in their inventory, ender chest, and the deckboxes in them). 0 opens it to anyone with a spark.",
                        "Operators and creative players pass.")
                .defineInRange("new_phyrexia_cards", 500, 0, 100000);
        // Default on; per its text operators and travel home are exempt.
        PLANESWALK_NEEDS_SPARK = b
                .comment("Planeswalking away from the home plane needs an ignited spark (3 duel wins, or one win over a bracket 3+ mage).",
                        "Operators can always planeswalk; going home is always allowed.")
                .define("planeswalk_needs_spark", true);
        // Server-side switch; the client's creature_figures only affects drawing of figures that
        // exist because of this.
        CREATURE_MODELS = b
                .comment("Stand a 3D creature behind each creature card on the arena table: an entity from a supported creature mod",
                        "(Ice and Fire, Alex's Caves, The Graveyard, Mowzie's Mobs…) when installed, else a vanilla mob.")
                .define("creature_models", true);
        // Range 0 to 15, default 1: a lost duel costs one card, up to fifteen for a harsher game,
        // and 0 disables ante losses.
        ANTE_CARDS = b
                .comment("Cards a loss costs from the deck you played (mage duels, and PvP duels for ante).",
                        "1 = classic Renbefen ante; raise it for a hardcore game, 0 turns ante losses off.")
                .defineInRange("ante_cards", 1, 0, 15);
        // Default off; when on, a loss costs the whole deck played.
        ROGUELIKE = b
                .comment("A true roguelike: lose a duel (a mage's or a player's) and the whole deck you played is gone, every card in its",
                        "deckbox. Off by default.")
                .define("roguelike", false);
        // A plane id as a free string, default "renbefen"; it is matched against the plane field
        // of boss data files, so a misspelt id passes the spec unchecked.
        OVERWORLD_PLANE = b
                .comment("The plane whose legendary bosses guard ruins and towers outside any plane's own dimension (the vanilla overworld). Renbefen itself always uses its own.",
                        "(the \"plane\" field in data/<ns>/bosses/*.json).")
                .define("overworld_plane", "renbefen");
        // Default on; RIFT_CHANCE sets how often rifts open.
        ELDRAZI_RIFTS = b
                .comment("Eldrazi rifts open near players now and then. The blight drains the land around them until their",
                        "three heralds are beaten in duels; sealing a rift restores the land.")
                .define("eldrazi_rifts", true);
        // A probability from 0.0 to 1.0, default 0.15: a player waits on average about 1 / 0.15 ≈
        // 6.7 in-game days (roughly two hours) between rifts, subject to the cap of four open at
        // once.
        RIFT_CHANCE = b
                .comment("Chance per player per in-game day (20 minutes) that a rift opens near them (at most 4 open at once).")
                .defineInRange("rift_chance_per_day", 0.15, 0.0, 1.0);
        // Free string, default "random"; the spec doesn't limit it to the four values its comment
        // names.
        TOKEN_ART = b
                .comment("Art for tokens on the duel table, from Scryfall's printed tokens: \"random\" (each token its own),",
                        "\"newest\", \"oldest\", or \"none\" (just the name).")
                .define("token_art", "random");
        // Default on; fetched data is used only from the next launch.
        CARD_DATA_UPDATES = b
                .comment("Keep the rules engine's card database current: now and then (at most every six hours) fetch the newest card scripts",
                        "and set lists from Forge's GitHub, so cards from new sets work without a new version of this mod.",
                        "They take effect at the next launch. Only data is downloaded, never code.")
                .define("card_data_updates", true);
        // Default true; false turns every card toward its opponent.
        CARDS_FACE_OWNER = b
                .comment("Which way the cards on the duel table face. true: each card is upright to the player who owns it (like a real",
                        "table; the other side reads it upside down). false: turned toward the opponent instead.")
                .define("cards_face_owner", true);
        // Default EVERYONE; OPERATORS means permission level 2.
        DECK_IMPORT = b
                .comment("Who may import Moxfield decks with /renbefen deck import: EVERYONE, OPERATORS (permission level 2) or NOBODY.")
                .defineEnum("deck_import", ImportAccess.EVERYONE);
        // Range -1 to 1000, default 1; -1 is a sentinel for no limit, so code reading it has to
        // treat a negative value apart from an ordinary count.
        FREE_DECK_IMPORTS = b
                .comment("How many decks a survival player may import without owning the cards (/renbefen deck import free <url>);",
                        "the cards are made for them. -1 = no limit, 0 = none. Creative players are never limited.",
                        "Importing a deck out of cards you own is always allowed (when deck_import allows importing at all).")
                .defineInRange("free_deck_imports", 1, -1, 1000);
        // Range 0.0 to 4.0, default 1.0; at 2.0 four mages roam in Renbefen and two elsewhere, at
        // 0 none do. Placed mages are unaffected.
        MAGE_SPAWN_RATE = b
                .comment("How many roaming mages travel near each player: 1.0 = two in Renbefen and one in another plane (a few more for a",
                        "group), 0.5 = half that, 2.0 = twice; 0 = none come by. Mages in towns, ruins and structures, and /summon's, are",
                        "not affected.")
                .defineInRange("mage_spawn_rate", 1.0, 0.0, 4.0);
        // Range 0 to 20, default 1.0; it multiplies every chance in the card loot modifiers, so a
        // 0.05 drop chance becomes 0.15 at 3.0.
        CARD_DROP_RATE = b
                .comment("Multiplier on every chance in data/renbefen/loot_modifiers/card_*.json (mobs, fishing, shearing, chests...).",
                        "1.0 = as written, 0 = no card drops from the world, 3.0 = three times as many.")
                .defineInRange("card_drop_rate", 1.0, 0.0, 20.0);
        // Applied on top of card_drop_rate: with the defaults 1.0 and 3.0, a 0.05 chance becomes
        // 0.05 × 1.0 × 3.0 = 0.15 inside Renbefen.
        RENBEFEN_LOOT_MULTIPLIER = b
                .comment("Extra multiplier on card drop chances inside the Renbefen plane (on top of card_drop_rate).")
                .defineInRange("renbefen_loot_multiplier", 3.0, 0.0, 20.0);
        // Default on; creative and spectator players are exempt.
        RENBEFEN_REQUIRES_DECK = b
                .comment("Renbefen demands a legal deck at all times: carry a deckbox that is legal in one of the NPC formats, or you are sent",
                        "back to the overworld after a short warning. Creative and spectator players are exempt.")
                .define("renbefen_requires_deck", true);
        // Default PRICE; either weighting still picks one set for every pack.
        BOOSTER_WEIGHTING = b
                .comment("How the set of a generated booster is picked. PRICE: inverse to the real booster price (cheap sets turn up",
                        "often, costly ones rarely). UNIFORM: every set in the pool equally likely. Packs always have a set either way.")
                .defineEnum("booster_weighting", BoosterWeighting.PRICE);
        // An empty list by default; the validator accepts any String element and the supplier
        // gives an empty string for a new entry. With allowed [mh3, lea] and blocked [lea], only
        // mh3 boosters come out, since the blocklist runs after the allowlist.
        BOOSTER_ALLOWED_SETS = b
                .comment("Only these sets (Scryfall codes, e.g. [\"mh3\", \"lea\"]) turn up in generated boosters. Empty = all sets in the pool.")
                .defineListAllowEmpty("booster_allowed_sets", List.of(), () -> "", o -> o instanceof String);
        // Same element rules as the allowlist; an empty list blocks nothing.
        BOOSTER_BLOCKED_SETS = b
                .comment("These sets never turn up in generated boosters (applied after booster_allowed_sets).")
                .defineListAllowEmpty("booster_blocked_sets", List.of(), () -> "", o -> o instanceof String);
        // Range 0 to 16, default 0, so daily boosters are off until set; a full inventory drops
        // them at the player's feet.
        DAILY_BOOSTERS = b
                .comment("Set boosters every player is handed every 24000 ticks of world time (one day-night cycle, 20 minutes).",
                        "0 = off. They go into the inventory, or drop at the player's feet when it is full.")
                .defineInRange("daily_boosters", 0, 0, 16);
        // Range 0 to 16, default 0 (off).
        DAILY_CARDS = b
                .comment("Single cards every player is handed at the start of each in-game day, drawn from daily_card_pool. 0 = off.")
                .defineInRange("daily_cards", 0, 0, 16);
        // Free string; the pool name isn't checked here.
        DAILY_CARD_POOL = b
                .comment("The card pool (data/renbefen/card_pools/<name>.json) the daily cards come from. Empty or unknown = any pool.")
                .define("daily_card_pool", "");
        // Default on; per its text, never applies with keep_inventory on.
        DEATH_COSTS_MISSION = b
                .comment("Dying burns the Planeswalker's Journal you carry (craft another from a book and a feather) and takes back your",
                        "most recent trial on a plane you haven't conquered yet. Never with keep_inventory on.")
                .define("death_costs_mission", true);
        // Default CAMPAIGN; the text describes every Progression.Mode and which of the settings
        // below each one reads.
        PROGRESSION = b
                .comment("What opens the planes (a plane is conquered when its last mission, beating its boss, is done; each player's own).",
                        "FREE: go anywhere. CLASSIC: New Phyrexia opens once you've slain the Ender Dragon or own new_phyrexia_cards cards.",
                        "ANY: New Phyrexia opens once you've conquered planes_to_conquer planes, any of them.",
                        "CHOSEN: New Phyrexia opens once you've conquered every plane in chosen_planes.",
                        "COLORS: New Phyrexia opens once you've conquered a single-coloured plane of each colour (\"colors\" in planes/*.json).",
                        "LINEAR: the planes in plane_order open one after another, each once those before it are conquered, then New Phyrexia.",
                        "CAMPAIGN (the default): data/renbefen/progression/campaign.json: Renbefen, then Kamigawa, Innistrad, Rabiah, Ixalan,",
                        "Eldraine and Mirrodin in turn, each conquered by eight procedural missions and then its master, the other planes",
                        "opening alongside them; New Phyrexia's boss rush last.",
                        "Home, and planes a mode doesn't name, are always open; creative players go anywhere, and so do operators",
                        "unless they turn it off for themselves (/renbefen progression freetravel off).",
                        "The spark rule (planeswalk_needs_spark) applies in every mode. /renbefen progression shows where you stand.")
                .defineEnum("progression", Progression.Mode.CAMPAIGN);
        // Range 1 to 30, default 5; the minimum of 1 means the ANY mode always asks for at least
        // one conquest.
        PLANES_TO_CONQUER = b
                .comment("For the ANY progression: how many planes to conquer before New Phyrexia opens.")
                .defineInRange("planes_to_conquer", 5, 1, 30);
        // Defaults to five plane ids; the validator checks only that each entry is a String, so an
        // unknown id passes the spec.
        CHOSEN_PLANES = b
                .comment("For the CHOSEN progression: the planes to conquer before New Phyrexia opens. One of each colour by default.")
                .defineListAllowEmpty("chosen_planes", List.of("ixalan", "innistrad", "kamigawa_old", "tarkir", "rabiah"), () -> "", o -> o instanceof String);
        // Defaults to sixteen plane ids in order, the first opening first; like CHOSEN_PLANES,
        // entries are only checked to be Strings.
        PLANE_ORDER = b
                .comment("For the LINEAR progression: the planes in the order they open. New Phyrexia comes after the last.")
                .defineListAllowEmpty("plane_order", List.of("ixalan", "innistrad", "kamigawa_old", "tarkir", "rabiah", "zendikar", "eldraine", "lorwyn", "shadowmoor", "theros", "bloomburrow", "ikoria", "muraganda", "segovia", "pyrulea", "mirrodin"), () -> "", o -> o instanceof String);

        // Built last, after every define call above.
        SPEC = b.build();
    }

    private RenbefenConfig() {}
}
