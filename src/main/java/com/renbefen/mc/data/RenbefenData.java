/*
 * Holds the server's game data read from datapack JSON and answers lookups over it. On every
 * reload, one Loader per data directory passes its parsed files to a matching apply method. That
 * method builds fresh collections and swaps them into volatile static fields with a single
 * assignment each, so a reader sees either the old value or the new one. Deck loading is
 * registered to run after formats, because each NPC deck is validated against its format and then
 * filed into a regular, plane-bound or boss pool. The public static queries read those snapshots;
 * planeFits is a memo that is cleared whenever deck or plane-deck data is replaced.
 */
package com.renbefen.mc.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.cards.CardPool;
import com.renbefen.mc.core.creature.CreatureModels;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.format.FormatRegistry;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.mission.Mission;
import com.renbefen.mc.core.mission.Radiant;
import com.renbefen.mc.core.npc.BossDef;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.core.npc.NpcDeck;
import com.renbefen.mc.core.npc.PlaneDecks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

/**
 * The loaded, validated game data, read from datapacks on every reload.
 *
 * <p>Each reload re-validates every NPC deck against its format and skips
 * anything illegal.
 */
@EventBusSubscriber(modid = "renbefen")
public final class RenbefenData {

    /**
     * Static holder only; nothing creates an instance.
     */
    private RenbefenData() {}

    /**
     * Replaced by applyFormats and read by applyDecks to resolve and validate each deck's format,
     * which is why a dependency between the two listeners is registered.
     */
    private static volatile FormatRegistry formats = new FormatRegistry();
    /**
     * Regular NPC decks, keyed by format id and then by bracket. Boss decks and plane-bound decks
     * never enter this map, so pickDeck without a filter and findCard only see these.
     */
    private static volatile Map<String, Map<Bracket, List<NpcDeck>>> npcDecks = Map.of();
    /**
     * Boss decks per format id, held in one flat list. Each entry carries either a specific boss
     * key or "*" for a shared deck, and bossDeck filters on that field.
     */
    private static volatile Map<String, List<NpcDeck>> bossDecks = Map.of();
    /**
     * Same shape as npcDecks but holds only plane-bound decks. It is reachable through findDeck
     * and through the filtered pickDeck, never through the unfiltered one.
     */
    private static volatile Map<String, Map<Bracket, List<NpcDeck>>> planeBoundDecks = Map.of();
    private static volatile Map<String, PlaneDecks> planeDecks = Map.of();
    /**
     * Memo of fits results keyed "plane|deckId". It is final and cleared in place rather than
     * replaced, and both applyDecks and applyPlaneDecks clear it because its cached answers depend
     * on data they swap out.
     */
    private static final Map<String, Boolean> planeFits = new java.util.concurrent.ConcurrentHashMap<>();
    private static volatile List<NpcSkin> skins = List.of();
    private static volatile List<BossDef> bosses = List.of();
    private static volatile Map<String, CardPool> cardPools = Map.of();
    private static volatile CreatureModels creatureModels = new CreatureModels(List.of());
    /**
     * One-set default used until booster data loads. Because applyBoosters keeps the previous pool
     * when no sets are defined, this default survives a datapack with no booster sets.
     */
    private static volatile BoosterPool boosters = new BoosterPool(List.of(
            new BoosterPool.BoosterSet("lea", "Limited Edition Alpha", 1.0)));

    public static FormatRegistry formats() {
        return formats;
    }

    public static BoosterPool boosters() {
        return boosters;
    }

    public static List<NpcSkin> skins() {
        return skins;
    }

    public static List<BossDef> bosses() {
        return bosses;
    }

    /** The bosses that roam this plane. */
    public static List<BossDef> bossesOf(String plane) {
        // Filtered fresh from the current snapshot on every call; the plane must match exactly and
        // the boss must roam.
        return bosses.stream().filter(b -> b.plane().equals(plane) && b.roams()).toList();
    }

    /** The bosses holding this structure. */
    public static List<BossDef> bossesHolding(String structure) {
        return bosses.stream().filter(b -> b.structures().contains(structure)).toList();
    }

    /** The sphere's boss without a rush, if it has one. */
    public static Optional<BossDef> gatekeeper(String sphere) {
        // Takes the first match in the bosses list, so if several rush-less bosses share a sphere,
        // file load order decides which one is returned.
        return bosses.stream().filter(b -> b.sphere().equals(sphere) && b.rush().isEmpty()).findFirst();
    }

    /** The sphere's boss with a rush, if it has one. */
    public static Optional<BossDef> rushIn(String sphere) {
        // Same as gatekeeper but for bosses with a non-empty rush; again the first match in list
        // order wins.
        return bosses.stream().filter(b -> b.sphere().equals(sphere) && !b.rush().isEmpty()).findFirst();
    }

    /** A boss by id -- full or short ("slobad"). */
    public static Optional<BossDef> boss(String id) {
        // Accepts the full id or a short one matched as the suffix after a colon. For example
        // "slobad" matches "renbefen:slobad". A short id present under several namespaces returns
        // whichever comes first.
        return bosses.stream().filter(b -> b.id().equals(id) || b.id().endsWith(":" + id)).findFirst();
    }

    /**
     * A deck for the boss: its own decks first, in the bracket order the difficulty asks
     * for, then shared boss decks fitting its colors, then ordinary decks fitting its
     * colors, and last anything in its primary color.
     */
    public static Optional<NpcDeck> bossDeck(String format, BossDef boss, Random rng) {
        // All boss decks of the format, both the boss's own and the shared "*" ones; later tiers
        // filter this same list.
        List<NpcDeck> tier = bossDecks.getOrDefault(format, List.of());
        // Bracket order for the boss's own decks. A minBracket of 5 or more tries only bracket 5.
        // Otherwise the difficulty setting decides whether 5 comes before 4. Example: minBracket 3
        // with bossesPlayTheirBest false tries 4 and then 5.
        int[] own = boss.minBracket() >= 5 ? new int[] {5}
                : RenbefenConfig.DIFFICULTY.get().bossesPlayTheirBest() ? new int[] {5, 4} : new int[] {4, 5};
        for (int level : own) {
            Optional<NpcDeck> d = any(tier.stream()
                    .filter(x -> x.boss().equals(boss.key()) && x.bracket().level == level).toList(), rng);
            if (d.isPresent()) return d;
        }
        // Second tier: shared boss decks whose colors the boss accepts.
        Optional<NpcDeck> d = any(tier.stream()
                .filter(x -> x.boss().equals("*") && boss.fits(x.colors())).toList(), rng);
        if (d.isPresent()) return d;
        // Ordinary decks in the boss's colors.
        Map<Bracket, List<NpcDeck>> byBracket = npcDecks.getOrDefault(format, Map.of());
        // Ordinary decks are tried in the order 4, 5, 3, 2, 1, skipping levels below minBracket
        // except 1. With minBracket 3 this tries 4, 5, 3 and then 1; level 2 is passed over.
        for (int level : new int[] {4, 5, 3, 2, 1}) {
            if (level >= boss.minBracket() || level == 1) {
                d = any(byBracket.getOrDefault(Bracket.of(level), List.of()).stream()
                        .filter(x -> boss.fits(x.colors())).toList(), rng);
                if (d.isPresent()) return d;
            }
        }
        // Then anything sharing the boss's primary color.
        d = any(tier.stream().filter(x -> x.boss().equals("*") && x.bossColor().equals(boss.primary())).toList(), rng);
        if (d.isPresent()) return d;
        for (int level : new int[] {5, 4, 3, 2, 1}) {
            d = any(byBracket.getOrDefault(Bracket.of(level), List.of()).stream()
                    .filter(x -> x.colors().contains(boss.primary())).toList(), rng);
            if (d.isPresent()) return d;
        }
        // Reached only when no boss deck or regular deck in the format matches even the primary
        // color.
        return Optional.empty();
    }

    /**
     * Uniform random pick. An empty list returns empty instead of calling nextInt(0), which would
     * throw.
     */
    private static Optional<NpcDeck> any(List<NpcDeck> decks, Random rng) {
        return decks.isEmpty() ? Optional.empty() :
                Optional.of(decks.get(rng.nextInt(decks.size())));
    }

    /** Every boss deck of a format, shared ("*") ones included. */
    public static List<NpcDeck> bossDecks(String format) {
        return bossDecks.getOrDefault(format, List.of());
    }

    /**
     * Regular decks only. An unknown format or a bracket with no decks gives an empty list.
     */
    public static List<NpcDeck> decks(String format, Bracket bracket) {
        return npcDecks.getOrDefault(format, Map.of()).getOrDefault(bracket, List.of());
    }

    /**
     * A new map is assigned on every reload, so a caller keeping this reference keeps seeing the
     * snapshot it got.
     */
    public static Map<String, Map<Bracket, List<NpcDeck>>> allDecks() {
        return npcDecks;
    }

    /**
     * Every deck by id: the regular library, plane-bound builds, and the bosses' own decks too.
     */
    public static Optional<NpcDeck> findDeck(String id) {
        // Searches regular decks, then plane-bound decks, then boss decks. The first id match
        // wins, so a duplicate id resolves to the regular deck.
        return java.util.stream.Stream.concat(npcDecks.values().stream(), planeBoundDecks.values().stream())
                .flatMap(m -> m.values().stream()).flatMap(List::stream).filter(d -> d.id().equals(id)).findFirst()
                .or(() -> bossDecks.values().stream().flatMap(List::stream)
                        .filter(d -> d.id().equals(id)).findFirst());
    }

    /**
     * Picks a deck for a wanted bracket, falling back to the nearest one that
     * has decks.
     */
    public static Optional<NpcDeck> pickDeck(String format, Bracket wanted, Random rng) {
        Map<Bracket, List<NpcDeck>> byBracket = npcDecks.getOrDefault(format, Map.of());
        // Widens outward from the wanted level by distance d, trying the lower bracket before the
        // higher one. Example: wanted 2 tries 2, 1, 3, 4, 5, while levels 0, -1 and 6 are skipped.
        // A distance of up to 4 reaches every level from any start in 1..5.
        for (int d = 0; d < 5; d++) {
            for (int sign : new int[] {-1, 1}) {
                int level = wanted.level + sign * d;
                if (level < 1 || level > 5) continue;
                List<NpcDeck> list = byBracket.getOrDefault(Bracket.of(level), List.of());
                if (!list.isEmpty()) {
                    return Optional.of(list.get(rng.nextInt(list.size())));
                }
                // At distance 0 both signs give the same level, so the second pass is skipped
                // instead of checking it twice.
                if (d == 0) break;
            }
        }
        return Optional.empty();
    }

    /**
     * Picks like {@link #pickDeck(String, Bracket, Random)}, but first only among decks
     * {@code prefer} accepts, plane-bound ones included, at the wanted bracket and one
     * below and above it; falls back to the unfiltered pick.
     */
    public static Optional<NpcDeck> pickDeck(String format, Bracket wanted, Random rng,
                                             Predicate<NpcDeck> prefer) {
        // Plane-bound decks take part here only; the unfiltered fallback below reads just
        // npcDecks.
        Map<Bracket, List<NpcDeck>> byBracket = npcDecks.getOrDefault(format, Map.of());
        Map<Bracket, List<NpcDeck>> bound = planeBoundDecks.getOrDefault(format, Map.of());
        // Wanted level first.
        for (int level : new int[] {wanted.level, wanted.level - 1, wanted.level + 1}) {
            if (level < 1 || level > 5) continue;
            // Regular and plane-bound decks of the level are pooled before prefer filters them, so
            // both kinds have an equal chance per deck.
            List<NpcDeck> list = java.util.stream.Stream.concat(
                            byBracket.getOrDefault(Bracket.of(level), List.of()).stream(),
                            bound.getOrDefault(Bracket.of(level), List.of()).stream())
                    .filter(prefer).toList();
            if (!list.isEmpty()) return Optional.of(list.get(rng.nextInt(list.size())));
        }
        // No preferred deck within one bracket of the wanted level, so the choice falls back to
        // the unfiltered search, which ignores prefer entirely.
        return pickDeck(format, wanted, rng);
    }

    /** The plane's own decks and picks, if any. */
    public static Optional<PlaneDecks> planeDecks(String plane) {
        // Empty for any plane without a plane_decks file.
        return Optional.ofNullable(planeDecks.get(plane));
    }

    /**
     * Does this deck fit the plane? Memoized per plane and deck id; cleared on reload.
     */
    public static boolean fits(PlaneDecks plane, NpcDeck deck) {
        // The first call for a given plane and deck id computes plane.fits and caches it. Later
        // calls return that cached answer until a reload clears the memo.
        return planeFits.computeIfAbsent(plane.plane() + "|" + deck.id(),
                k -> plane.fits(deck));
    }

    /** data/&lt;ns&gt;/plane_decks/&lt;plane&gt;.json: preferred and avoided decks per plane. */
    static void applyPlaneDecks(Map<Identifier, JsonElement> files) {
        // Keyed by file path alone, e.g. plane_decks/foo.json becomes "foo". The same path in two
        // namespaces leaves whichever file is put last.
        Map<String, PlaneDecks> out = new java.util.HashMap<>();
        files.forEach((id, json) -> out.put(id.getPath(), PlaneDecks.parse(id.getPath(), json.getAsJsonObject())));
        planeDecks = Map.copyOf(out);
        // Cleared after the swap so cached fits answers are recomputed against the new
        // preferences.
        planeFits.clear();
        com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded deck preferences for {} planes", out.size());
    }

    /** An NPC skin and the colors it suits. */
    public record NpcSkin(String id, String texture, boolean slim, Set<String> colors, String name,
                          boolean boss) {}

    /**
     * Picks a skin matching the deck's colors. Boss skins are never picked here.
     */
    public static Optional<NpcSkin> pickSkin(Set<String> deckColors, Random rng) {
        // Boss skins are removed before SkinMatch does the color matching; a null result from
        // SkinMatch becomes empty.
        return Optional.ofNullable(com.renbefen.mc.core.npc.SkinMatch.pick(
                skins.stream().filter(s -> !s.boss()).toList(), NpcSkin::colors, deckColors, rng));
    }

    @SubscribeEvent
    static void onReloadListeners(AddServerReloadListenersEvent event) {
        // Each Loader scans data/<namespace>/<dir>/ for JSON in every namespace and passes the
        // parsed files to its apply method. The listeners are identified by renbefen-namespaced
        // ids.
        event.addListener(id("formats"), new Loader("formats", RenbefenData::applyFormats));
        event.addListener(id("npc_decks"), new Loader("npc_decks", RenbefenData::applyDecks));
        event.addListener(id("plane_decks"), new Loader("plane_decks", RenbefenData::applyPlaneDecks));
        event.addListener(id("npc_skins"), new Loader("npc_skins", RenbefenData::applySkins));
        event.addListener(id("booster_sets"), new Loader("booster_sets", RenbefenData::applyBoosters));
        event.addListener(id("bosses"), new Loader("bosses", RenbefenData::applyBosses));
        event.addListener(id("card_pools"), new Loader("card_pools", RenbefenData::applyCardPools));
        event.addListener(id("creature_models"), new Loader("creature_models", RenbefenData::applyCreatureModels));
        event.addListener(id("missions"), new Loader("missions", RenbefenData::applyMissions));
        event.addListener(id("radiant"), new Loader("radiant", RenbefenData::applyRadiant));
        event.addListener(id("planes"), new Loader("planes", RenbefenData::applyPlanes));
        event.addListener(id("card_prices"), new Loader("card_prices", RenbefenData::applyPrices));
        event.addListener(id("biome_colors"), new Loader("biome_colors", RenbefenData::applyBiomeColors));
        event.addListener(id("scriptorium"), new Loader("scriptorium", RenbefenData::applyScriptorium));
        event.addListener(id("forging"), new Loader("forging", RenbefenData::applyForging));
        // Relic data goes to Relics.apply rather than to a method of this class.
        event.addListener(id("relics"), new Loader("relics", com.renbefen.mc.progress.Relics::apply));
        event.addListener(id("progression"), new Loader("progression", RenbefenData::applyProgression));
        // Decks validate against the formats above, whatever order packs listed them.
        event.addDependency(id("formats"), id("npc_decks"));
    }

    static void applyFormats(Map<Identifier, JsonElement> files) {
        // Built fully before being assigned, so readers keep the previous registry until every
        // file has been added.
        FormatRegistry r = new FormatRegistry();
        files.forEach((id, json) -> r.add(FormatRegistry.parse(id.getPath(), json.getAsJsonObject())));
        formats = r;
        RenbefenMod.LOGGER.info("Loaded {} formats", r.all().size());
    }

    static void applyDecks(Map<Identifier, JsonElement> files) {
        // Each file's id is the full identifier string, e.g. "renbefen:goblins". Decks are filed
        // under the format's registry id rather than under the string the deck itself gave.
        Map<String, Map<Bracket, List<NpcDeck>>> out = new LinkedHashMap<>();
        Map<String, List<NpcDeck>> bossOut = new LinkedHashMap<>();
        // Plane-bound decks leave the general pool but stay fetchable by id.
        Map<String, Map<Bracket, List<NpcDeck>>> boundOut = new LinkedHashMap<>();
        int ok = 0, forBosses = 0, bound = 0;
        for (Map.Entry<Identifier, JsonElement> e : files.entrySet()) {
            String id = e.getKey().toString();
            try {
                NpcDeck deck = NpcDeck.parse(id, e.getValue().getAsJsonObject());
                // A deck naming a format that is not loaded is logged and skipped. The formats
                // listener is registered to run first so this lookup sees the current formats.
                Optional<GameFormat> format = formats.get(deck.format());
                if (format.isEmpty()) {
                    com.renbefen.mc.RenbefenMod.LOGGER.warn("NPC deck {} uses unknown format {}", id, deck.format());
                    continue;
                }
                // Validation runs before any sorting, so an illegal deck never reaches any of the
                // three pools.
                DeckValidator.Result v = DeckValidator.validate(deck.deck(), format.get());
                if (!v.legal()) {
                    com.renbefen.mc.RenbefenMod.LOGGER.warn("NPC deck {} is not legal in {}, skipped: {}",
                            id, format.get().name(), v.problems());
                    continue;
                }
                // The boss check comes before the plane-bound check, so a boss deck that is also
                // marked plane-bound lands only in the boss pool.
                if (!deck.boss().isBlank()) {
                    // A boss deck -- kept out of the regular pool entirely.
                    bossOut.computeIfAbsent(format.get().id(), k -> new ArrayList<>()).add(deck);
                    forBosses++;
                    continue;
                }
                // The counter and the target map both follow planeBound. Bracket lists are created
                // lazily, and the EnumMap keeps brackets in enum order.
                if (deck.planeBound()) {
                    bound++;
                } else {
                    ok++;
                }
                (deck.planeBound() ? boundOut : out)
                        .computeIfAbsent(format.get().id(), k -> new EnumMap<>(Bracket.class))
                        .computeIfAbsent(deck.bracket(), k -> new ArrayList<>()).add(deck);
            } catch (RuntimeException ex) {
                com.renbefen.mc.RenbefenMod.LOGGER.warn("Bad NPC deck file {}: {}", id, ex.toString());
            }
        }
        // The new maps are assigned only after the loop, so lookups running during the load still
        // get the previous decks. The memo is cleared because its keys name deck ids whose
        // contents may have changed.
        npcDecks = out;
        bossDecks = bossOut;
        planeBoundDecks = boundOut;
        planeFits.clear();
        com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded {} legal NPC decks across {} formats, {} bound to their planes, and {} boss decks",
                ok, out.size(), bound, forBosses);
    }

    static void applySkins(Map<Identifier, JsonElement> files) {
        List<NpcSkin> out = new ArrayList<>();
        // Each file holds a "skins" array. The fields id, texture, model, colors and name are read
        // without a default, while boss defaults to false.
        files.values().forEach(json -> json.getAsJsonObject().getAsJsonArray("skins").forEach(el -> {
            JsonObject o = el.getAsJsonObject();
            List<String> colors = new ArrayList<>();
            o.getAsJsonArray("colors").forEach(c -> colors.add(c.getAsString()));
            out.add(new NpcSkin(o.get("id").getAsString(), o.get("texture").getAsString(),
                    "slim".equals(o.get("model").getAsString()),
                    Set.copyOf(colors), o.get("name").getAsString(),
                    o.has("boss") && o.get("boss").getAsBoolean()));
        }));
        skins = List.copyOf(out);
        com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded {} NPC skins", out.size());
    }

    public static com.renbefen.mc.core.creature.CreatureModels creatureModels() {
        return creatureModels;
    }

    static void applyCreatureModels(Map<Identifier, JsonElement> files) {
        // A bad model file is logged and left out; the rest are combined by CreatureModels.merge.
        List<CreatureModels> all = new ArrayList<>();
        files.forEach((id, json) -> {
            try {
                all.add(CreatureModels.parse(json.getAsJsonObject()));
            } catch (RuntimeException e) {
                com.renbefen.mc.RenbefenMod.LOGGER.warn("Bad creature model file {}: {}", id, e.toString());
            }
        });
        creatureModels = CreatureModels.merge(all);
        com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded {} creature model mappings", creatureModels.mappings().size());
    }

    static void applyCardPools(Map<Identifier, JsonElement> files) {
        // Pools are keyed by file path. The log line sums the card counts of all pools.
        Map<String, CardPool> out = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            try {
                CardPool pool = com.renbefen.mc.core.cards.CardPool.parse(id.getPath(), json.getAsJsonObject());
                out.put(id.getPath(), pool);
            } catch (RuntimeException e) {
                com.renbefen.mc.RenbefenMod.LOGGER.warn("Bad card pool {}: {}", id, e.toString());
            }
        });
        cardPools = Map.copyOf(out);
        com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded {} card pools ({} cards)",
                out.size(), out.values().stream().mapToInt(p -> p.cards().size()).sum());
    }

    public static Optional<CardPool> cardPool(String id) {
        return Optional.ofNullable(cardPools.get(id));
    }

    public static Map<String, CardPool> cardPools() {
        return cardPools;
    }

    private static volatile Map<String, List<Mission>> missions = Map.of();

    static void applyMissions(Map<Identifier, JsonElement> files) {
        // Missions are keyed by the plane's file path; a file that fails to parse contributes no
        // missions at all.
        Map<String, List<Mission>> out = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            try {
                out.put(id.getPath(), Mission.parsePlane(id.getPath(), json.getAsJsonObject()));
            } catch (RuntimeException e) {
                com.renbefen.mc.RenbefenMod.LOGGER.warn("Bad missions file {}: {}", id, e.toString());
            }
        });
        missions = Map.copyOf(out);
        com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded missions for {} planes ({} missions)",
                out.size(), out.values().stream().mapToInt(List::size).sum());
    }

    /**
     * An unknown plane gives an empty list.
     */
    public static List<Mission> missions(String plane) {
        return missions.getOrDefault(plane, List.of());
    }

    public static Set<String> missionPlanes() {
        return missions.keySet();
    }

    private static volatile List<Radiant.Template> radiantTemplates = List.of();
    private static volatile Map<String, Radiant.PlaneDraw> radiantPlanes = Map.of();
    private static volatile Map<String, String> planeColors = Map.of();

    static void applyRadiant(Map<Identifier, JsonElement> files) {
        List<Radiant.Template> templates = new ArrayList<>();
        // A file whose path is "planes" supplies the per-plane draws, and every other file
        // contributes templates. If several namespaces have a planes file, the last one parsed
        // wins.
        Map<String, Radiant.PlaneDraw> planes = Map.of();
        for (Map.Entry<Identifier, JsonElement> e : files.entrySet()) {
            try {
                if (e.getKey().getPath().equals("planes")) {
                    planes = Radiant.parsePlanes(e.getValue().getAsJsonObject());
                } else {
                    templates.addAll(Radiant.parseFile(e.getValue().getAsJsonObject()));
                }
            } catch (RuntimeException ex) {
                com.renbefen.mc.RenbefenMod.LOGGER.warn("Bad radiant file {}: {}", e.getKey(), ex.toString());
            }
        }
        radiantTemplates = List.copyOf(templates);
        radiantPlanes = Map.copyOf(planes);
        com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded {} radiant quest templates for {} planes",
                templates.size(), planes.size());
    }

    private static volatile com.renbefen.mc.core.cards.Influences influences =
            com.renbefen.mc.core.cards.Influences.NONE;

    private static volatile Map<String, Set<String>> cardTags = Map.of();

    /** The Scriptorium: per-card tags and the influences. */
    static void applyScriptorium(Map<Identifier, JsonElement> files) {
        // The files map each tag to an array of card names, and this builds the inverse, card name
        // to set of tags. Example: "tags": {"removal": ["Bolt"]} gives cardTags["Bolt"] =
        // {"removal"}.
        Map<String, Set<String>> tags = new HashMap<>();
        for (Map.Entry<Identifier, JsonElement> e : files.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            try {
                if (o.has("influences")) {
                    // Every file that has "influences" replaces the rules, so among several the
                    // last one in map order wins.
                    influences = com.renbefen.mc.core.cards.Influences.parse(o);
                }
                if (o.has("tags")) {
                    o.getAsJsonObject("tags").entrySet().forEach(t -> t.getValue().getAsJsonArray()
                            .forEach(n -> tags.computeIfAbsent(n.getAsString(),
                                    k -> new HashSet<>()).add(t.getKey())));
                }
            } catch (RuntimeException ex) {
                com.renbefen.mc.RenbefenMod.LOGGER.warn("Bad Scriptorium file {}: {}", e.getKey(), ex.toString());
            }
        }
        // Frozen so readers never see a half-built map.
        Map<String, Set<String>> frozen = new HashMap<>();
        tags.forEach((k, v) -> frozen.put(k, Set.copyOf(v)));
        cardTags = Map.copyOf(frozen);
    }

    public static com.renbefen.mc.core.cards.Influences influences() {
        return influences;
    }

    private static volatile com.renbefen.mc.core.forge.ForgeRules forging =
            com.renbefen.mc.core.forge.ForgeRules.NONE;

    static void applyForging(Map<Identifier, JsonElement> files) {
        // Every forging file that parses replaces the rules, so the last one in map order wins,
        // and a bad file is logged and skipped.
        for (var e : files.entrySet()) {
            try {
                forging = com.renbefen.mc.core.forge.ForgeRules.parse(e.getValue().getAsJsonObject());
            } catch (RuntimeException ex) {
                com.renbefen.mc.RenbefenMod.LOGGER.warn("Bad forging file {}: {}", e.getKey(), ex.toString());
            }
        }
    }

    public static com.renbefen.mc.core.forge.ForgeRules forging() {
        return forging;
    }

    /** Tags a card carries; a split card falls back to its first half's name. */
    public static Set<String> cardTags(String name) {
        // A null name gives an empty set.
        if (name == null) return Set.of();
        Set<String> t = cardTags.get(name);
        // A split card falls back to its first half. Example: "Fire // Ice" is looked up as "Fire"
        // when the full name has no tags.
        if (t == null && name.contains(" // ")) t = cardTags.get(name.substring(0, name.indexOf(" // ")));
        return t == null ? Set.of() : t;
    }

    private static volatile Map<String, String> biomeColors = Map.of();

    static void applyBiomeColors(Map<Identifier, JsonElement> files) {
        Map<String, String> out = new HashMap<>();
        for (JsonElement file : files.values()) {
            JsonObject o = file.getAsJsonObject();
            // Entries from "bases" and from "biomes" go into one map keyed by biome id. A later
            // entry with the same key overwrites an earlier one, whether it comes from the same
            // file or a later one.
            for (String key : new String[] {"bases", "biomes"}) {
                if (o.has(key)) o.getAsJsonObject(key).entrySet()
                        .forEach(e -> out.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        biomeColors = Map.copyOf(out);
    }

    /**
     * The colors of a place: the biome's own, and failing that the plane's colors.
     */
    public static Set<String> biomeColors(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome,
                                          String plane) {
        // An unregistered biome holder, or a biome with no mapping, falls back to the plane's
        // colors. An unknown plane falls back to "", which gives an empty set.
        String letters = biome.unwrapKey().map(k -> biomeColors.get(k.identifier().toString())).orElse(null);
        if (letters == null) letters = planeColors.getOrDefault(plane, "");
        Set<String> out = new java.util.LinkedHashSet<>();
        // Only the characters W, U, B, R and G are kept and repeats collapse. Example: "WWu" gives
        // {"W"} because lowercase letters are ignored.
        for (char c : letters.toCharArray()) if ("WUBRG".indexOf(c) >= 0) out.add(String.valueOf(c));
        return Set.copyOf(out);
    }

    private static volatile Map<String, Double> cardPrices = Map.of();

    static void applyPrices(Map<Identifier, JsonElement> files) {
        Map<String, Double> prices = new HashMap<>();
        for (JsonElement file : files.values()) {
            JsonObject o = file.getAsJsonObject();
            // Files without a "prices" object are skipped, and a card priced in several files
            // keeps the last value read.
            if (!o.has("prices")) continue;
            o.getAsJsonObject("prices").entrySet()
                    .forEach(e -> prices.put(e.getKey(), e.getValue().getAsDouble()));
        }
        cardPrices = Map.copyOf(prices);
        com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded {} card prices", prices.size());
    }

    /** What a card is worth, from the loaded snapshot; empty for unknown cards. */
    public static java.util.OptionalDouble cardPrice(String name) {
        if (name == null) return java.util.OptionalDouble.empty();
        Double p = cardPrices.get(name);
        // Uses the same split-card fallback as cardTags: "Fire // Ice" falls back to the price of
        // "Fire".
        if (p == null && name.contains(" // ")) p = cardPrices.get(name.substring(0, name.indexOf(" // ")));
        return p == null ? java.util.OptionalDouble.empty() : java.util.OptionalDouble.of(p);
    }

    private static volatile Map<String, JsonObject> planeFiles = Map.of();

    /** data/&lt;ns&gt;/planes/*.json: the planes' own records. */
    static void applyPlanes(Map<Identifier, JsonElement> files) {
        Map<String, String> colors = new LinkedHashMap<>();
        // Raw plane files are kept as deep copies in a TreeMap, so planeFiles iterates in path
        // order.
        Map<String, JsonObject> raw = new TreeMap<>();
        for (Map.Entry<Identifier, JsonElement> e : files.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            // Only files with a "colors" string feed planeColors, which biomeColors uses when a
            // biome has no entry of its own.
            if (o.has("colors")) colors.put(e.getKey().getPath(), o.get("colors").getAsString());
            raw.put(e.getKey().getPath(), o.deepCopy());
        }
        planeColors = Map.copyOf(colors);
        planeFiles = java.util.Collections.unmodifiableMap(raw);
    }

    public static Map<String, JsonObject> planeFiles() {
        return planeFiles;
    }

    private static volatile com.renbefen.mc.core.progress.Campaign campaign =
            com.renbefen.mc.core.progress.Campaign.DEFAULT;

    static void applyProgression(Map<Identifier, JsonElement> files) {
        // Only renbefen:campaign is read, and other files in the progression directory are
        // ignored. A missing or unparseable file leaves the previous campaign in place.
        JsonElement file = files.get(Identifier.fromNamespaceAndPath("renbefen", "campaign"));
        if (file == null) return; // keep the last campaign
        try {
            campaign = com.renbefen.mc.core.progress.Campaign.parse(file.getAsJsonObject());
            com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded the campaign: {} planes, {} missions each",
                    campaign.order().size(), campaign.missions());
        } catch (RuntimeException ex) {
            com.renbefen.mc.RenbefenMod.LOGGER.warn("Bad campaign file: {}", ex.toString());
        }
    }

    public static com.renbefen.mc.core.progress.Campaign campaign() {
        return campaign;
    }

    public static Map<String, String> planeColors() {
        return planeColors;
    }

    public static List<Radiant.Template> radiantTemplates() {
        return radiantTemplates;
    }

    public static Optional<Radiant.Template> radiantTemplate(String id) {
        return radiantTemplates.stream().filter(t -> t.id().equals(id)).findFirst();
    }

    public static Radiant.PlaneDraw radiantDraw(String plane) {
        // The lookup falls back from the plane, to the "*" entry, to PlaneDraw.ANY.
        return radiantPlanes.getOrDefault(plane,
                radiantPlanes.getOrDefault("*", Radiant.PlaneDraw.ANY));
    }

    /**
     * Finds card data by name -- card pools first, then any deck that plays it.
     */
    public static Optional<com.renbefen.mc.core.deck.CardInfo> findCard(String name) {
        // Linear, case-insensitive search through card pools in map order, then through regular
        // decks' main and commander entries. Plane-bound and boss decks are not searched.
        for (CardPool pool : cardPools.values()) {
            for (com.renbefen.mc.core.deck.CardInfo c : pool.cards()) {
                if (c.name().equalsIgnoreCase(name)) return Optional.of(c);
            }
        }
        for (Map<Bracket, List<NpcDeck>> byBracket : npcDecks.values()) {
            for (List<NpcDeck> decks : byBracket.values()) {
                for (NpcDeck d : decks) {
                    for (com.renbefen.mc.core.deck.DeckList.Entry e : d.deck().main()) {
                        if (e.card().name().equalsIgnoreCase(name)) return Optional.of(e.card());
                    }
                    for (var e : d.deck().commanders()) {
                        if (e.card().name().equalsIgnoreCase(name)) return Optional.of(e.card());
                    }
                }
            }
        }
        return Optional.empty();
    }

    static void applyBosses(Map<Identifier, JsonElement> files) {
        List<BossDef> out = new ArrayList<>();
        files.forEach((id, json) -> {
            try {
                // Boss ids are full identifier strings such as "renbefen:slobad", which
                // boss(String) can also match by the part after the colon.
                out.add(BossDef.parse(id.toString(), json.getAsJsonObject()));
            } catch (RuntimeException e) {
                com.renbefen.mc.RenbefenMod.LOGGER.warn("Bad boss file {}: {}", id, e.toString());
            }
        });
        bosses = List.copyOf(out);
        com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded {} legendary bosses", out.size());
    }

    static void applyBoosters(Map<Identifier, JsonElement> files) {
        // De-duplicate by set code; a later file replaces an earlier one.
        Map<String, BoosterPool.BoosterSet> sets = new LinkedHashMap<>();
        files.values().forEach(json -> json.getAsJsonObject().getAsJsonArray("sets").forEach(el -> {
            JsonObject o = el.getAsJsonObject();
            // The tier defaults to COMMON and is upper-cased with Locale.ROOT, so "rare" maps to
            // RARE whatever the default locale is. An unknown tier name makes valueOf throw.
            BoosterPool.Tier tier = o.has("tier")
                    ? BoosterPool.Tier.valueOf(o.get("tier").getAsString().toUpperCase(Locale.ROOT))
                    : BoosterPool.Tier.COMMON;
            BoosterPool.BoosterSet s = new BoosterPool.BoosterSet(
                    o.get("code").getAsString(),
                    o.get("name").getAsString(),
                    o.has("weight") ? o.get("weight").getAsDouble() : 1.0,
                    tier,
                    o.has("sprite") && o.get("sprite").getAsBoolean());
            // A later set with the same code replaces the value, but the LinkedHashMap keeps the
            // position of the first insertion.
            sets.put(s.code(), s);
        }));
        // An empty result keeps the previous pool, which is the one-set default on the first load.
        if (sets.isEmpty()) {
            com.renbefen.mc.RenbefenMod.LOGGER
                    .error("No booster sets defined in data/*/booster_sets; keeping the previous pool");
            return;
        }
        boosters = new BoosterPool(new ArrayList<>(sets.values()));
        com.renbefen.mc.RenbefenMod.LOGGER.info("Loaded {} booster sets", sets.size());
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("renbefen", path);
    }

    /** Adapts a plain callback to {@link SimpleJsonResourceReloadListener}. */
    private static final class Loader extends SimpleJsonResourceReloadListener<JsonElement> {
        private final Consumer<Map<Identifier, JsonElement>> apply;

        Loader(String dir, Consumer<Map<Identifier, JsonElement>> apply) {
            // ExtraCodecs.JSON keeps each file as a raw JsonElement. FileToIdConverter.json(dir)
            // turns data/<ns>/<dir>/<path>.json into the id <ns>:<path>.
            super(ExtraCodecs.JSON, FileToIdConverter.json(dir));
            this.apply = apply;
        }

        @Override
        protected void apply(Map<Identifier, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            // Only the file map is passed on; the resource manager and profiler are not used.
            this.apply.accept(files);
        }
    }
}
