/*
 * Hands a fresh character a one-time starter deck box and a sealed booster box on first login. The
 * deck comes from a live source first (an MTGJSON precon or a Moxfield search), each candidate is
 * checked against the format's rules, and a packaged deck from RenbefenData is used when the live
 * path yields nothing. Network work runs on the HTTP client's threads as chained
 * CompletableFutures, and only the final hand-off hops back to the server thread to touch the
 * player. The shared HTTP client, the precon type sets and the candidate limits are the state the
 * lookup methods share.
 */
package com.renbefen.mc.deck;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterKind;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.deck.MoxfieldDeck;
import com.renbefen.mc.core.deck.MtgjsonDeck;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.item.Boosters;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.NpcFormatSettings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * One-shot gifts for a fresh character: a legal precon deck box for the world format
 * (fetched from MTGJSON, or a bundled deck when that fails) plus a random sealed booster box.
 */
@EventBusSubscriber(modid = "renbefen")
public final class StarterDecks {

    /**
     * Shared by every request from this class; the 10-second connect limit is separate from the
     * 20-second per-request limit set in get.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** Bundled deck names carrying this word count as precons. */
    private static final String NAME_TAG = "precon";

    /** Moxfield candidates to try before giving up. */
    private static final int CANDIDATES = 5;

    /** MTGJSON API base, unless the setting renbefen.mtgjson names another. */
    private static final String MTGJSON = "https://mtgjson.com/api/v5/";

    /** MTGJSON precon candidates to try before giving up. */
    private static final int PRECON_CANDIDATES = 6;

    /** Precon types offered for commander formats. */
    static final Set<String> COMMANDER_PRECONS = Set.of("Commander Deck");
    /** Precon types offered for brawl formats. */
    static final Set<String> BRAWL_PRECONS = Set.of("Brawl Deck", "Historic Brawl Precon Deck");
    /** Precon types offered for formats without a command zone. */
    static final Set<String> CONSTRUCTED_PRECONS = Set.of(
            "Theme Deck", "Intro Pack", "Welcome Deck", "Duel Deck", "Planeswalker Deck",
            "Event Deck", "Challenger Deck", "Pioneer Challenger Deck", "Starter Deck",
            "Starter Kit", "Game Night Deck", "Guild Kit", "Clash Pack", "Advanced Deck",
            "Premium Deck", "Modern Event Deck", "Enhanced Deck");

    private StarterDecks() {}

    /**
     * A chosen deck plus its provenance (the {@code source} link or label, shown to the player).
     */
    public record Picked(String name, String source, DeckList deck) {}

    /**
     * Login handler that gives the starter items at most once per character, gated by the
     * STARTER_GIVEN attachment and the STARTER_DECK config switch.
     */
    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.getData(ModRegistries.STARTER_GIVEN)) return;
        if (!RenbefenConfig.STARTER_DECK.get()) return;
        // The flag is set before the deck lookup even starts, so it stays set when the
        // asynchronous delivery later finds the player gone or no deck; a relog does not retry.
        p.setData(ModRegistries.STARTER_GIVEN, true);
        givePrecon(p, worldFormat(p.level().getServer()), "renbefen.starter.welcome");
        giveBox(p, new Random());
    }

    /** Fresh characters only: a random sealed box (random set, random buy-a-box product). */
    static void giveBox(ServerPlayer p, Random rng) {
        // A set is picked uniformly from all known booster sets; with no sets at all, no box is
        // given.
        var sets = RenbefenData.boosters().sets();
        if (sets.isEmpty()) return;
        String code = sets.get(rng.nextInt(sets.size())).code();
        // Prefer the retail product a player would buy off the shelf.
        var kinds = Boosters.kinds(code);
        // Choice order is PLAY, then DRAFT, then the first non-COLLECTOR kind, and COLLECTOR only
        // when nothing else exists; for example kinds [COLLECTOR, SET] give SET, while [COLLECTOR]
        // alone gives COLLECTOR.
        BoosterKind kind = kinds.contains(BoosterKind.PLAY) ? BoosterKind.PLAY
                : kinds.contains(BoosterKind.DRAFT) ? BoosterKind.DRAFT
                : kinds.stream().filter(k -> k != BoosterKind.COLLECTOR).findFirst()
                        .orElse(kinds.getFirst());
        ItemStack box = Boosters.box(code, kind);
        // A full inventory does not lose the box: it is dropped at the player's feet instead.
        if (!p.getInventory().add(box)) p.drop(box, false);
        p.sendSystemMessage(Component.translatable("renbefen.starter.box", box.getHoverName())
                .withStyle(ChatFormatting.GOLD));
    }

    /** What kind of deck this world's fresh characters open. */
    public static String worldFormat(net.minecraft.server.MinecraftServer server) {
        // A configured format wins only when it is non-blank and names a known format; the
        // returned id comes from the format record rather than the raw config text.
        String configured = RenbefenConfig.STARTER_FORMAT.get();
        if (!configured.isBlank() && RenbefenData.formats().get(configured).isPresent())
            return RenbefenData.formats().get(configured).get().id();
        // Otherwise the first format enabled in this world's NPC policy is used, so the result
        // follows that collection's iteration order; with none enabled it falls back to
        // "commander".
        return NpcFormatSettings.get(server).policy().enabled().stream().findFirst().orElse("commander");
    }

    /** Deck box with a random legal deck from a Moxfield search, or a bundled deck. */
    public static void give(ServerPlayer player, String formatId, String messageKey) {
        // Live source is the Moxfield search; the packaged fallback ignores precon tagging.
        give(player, formatId, messageKey,
                f -> randomBad(f, new Random()),
                f -> bundled(f, new Random()));
    }

    /** Precon box: prefers a random legal MTGJSON precon of the format, else a bundled deck. */
    public static void givePrecon(ServerPlayer player, String formatId, String messageKey) {
        // The packaged fallback first tries precon-tagged decks and, if there are none, any
        // exhibition or core deck.
        give(player, formatId, messageKey,
                f -> randomPrecon(f, new Random()),
                f -> bundledPrecon(f, new Random()).or(() -> bundled(f, new Random())));
    }

    /**
     * Shared delivery: resolves the format, runs the live lookup, then switches to the server
     * thread to pick the fallback if needed, build the box and message the player. An unknown
     * format id returns silently with no message.
     */
    private static void give(ServerPlayer player, String formatId, String messageKey,
                             java.util.function.Function<GameFormat, CompletableFuture<Optional<Picked>>> live,
                             java.util.function.Function<GameFormat, Optional<Picked>> offline) {
        MinecraftServer server = player.level().getServer();
        var who = player.getUUID();
        Optional<GameFormat> format = RenbefenData.formats().get(formatId);
        if (format.isEmpty()) return;
        // The completion callback runs on an HTTP worker thread, so server.execute moves all
        // player and inventory access onto the server thread.
        live.apply(format.get()).whenComplete((picked, err) -> server.execute(() -> {
            // The player is looked up again by UUID because they may have logged out while the
            // request ran; in that case nothing is delivered.
            ServerPlayer p = server.getPlayerList().getPlayer(who);
            if (p == null) return;
            // Offline fallback when the live source found nothing.
            Optional<Picked> deck = picked != null ? picked : Optional.empty();
            // A null result (the live future failed) and an empty result are treated alike: the
            // offline picker is consulted.
            if (deck.isEmpty()) deck = offline.apply(format.get());
            if (deck.isEmpty()) {
                p.sendSystemMessage(Component.translatable("renbefen.starter.none", format.get().name())
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // Building the box also registers its name, so it happens only once a deck is certain.
            ItemStack box = build(server, deck.get());
            if (!p.getInventory().add(box)) p.drop(box, false);
            p.sendSystemMessage(Component.translatable(messageKey, deck.get().name(), format.get().name())
                    .withStyle(ChatFormatting.GOLD));
            p.sendSystemMessage(Component.translatable("renbefen.starter.source", deck.get().source())
                    .withStyle(ChatFormatting.GRAY));
        }));
    }

    /** Deck box stack: filled with the deck's cards, labeled, registered by name. */
    static ItemStack build(net.minecraft.server.MinecraftServer server, Picked picked) {
        // Layout receives commanders, main deck and sideboard in that order; if Deckboxes.layout
        // yields empty, orElseThrow throws and no box is delivered.
        ItemStack box = MTGBridge.newDeckbox();
        List<ItemStack> slots = Deckboxes.layout(
                stacks(picked.deck().commanders()),
                stacks(picked.deck().main()),
                stacks(picked.deck().sideboard())).orElseThrow();
        box.set(DataComponents.CUSTOM_NAME, Component.literal(picked.name()));
        // The box is written with the deck name as well as custom-named, then remembered so the
        // name can be looked up later.
        MTGBridge.writeDeckbox(server, box, picked.name(), slots);
        DeckboxNames.remember(server, box);
        return box;
    }

    /**
     * Expands entries into one card stack per copy: an entry with quantity 4 builds the card once
     * and adds four single-count copies, so the list size equals the total card count.
     */
    private static List<ItemStack> stacks(List<DeckList.Entry> entries) {
        List<ItemStack> out = new ArrayList<>();
        for (var e : entries) {
            ItemStack card = MTGBridge.buildCard(e.card());
            for (int i = 0; i < e.qty(); i++) out.add(card.copyWithCount(1));
        }
        return out;
    }

    /**
     * A random Moxfield search page; a few shuffled candidates are tried until one is
     * a legal deck of the format. Empty when offline, the request fails or no candidate fits.
     */
    static CompletableFuture<Optional<Picked>> randomBad(GameFormat format, Random rng) {
        // Setting the system property renbefen.offline skips the network and goes straight to the
        // packaged fallback.
        if (Boolean.getBoolean("renbefen.offline"))
            return CompletableFuture.completedFuture(Optional.empty());
        // Page is 1 to 5 inclusive, so the pool is drawn from the 100 most recently updated decks
        // of the format in brackets 1 to 2.
        int page = 1 + rng.nextInt(5);
        String url = System.getProperty("renbefen.moxfieldApi", "https://api2.moxfield.com")
                + "/v2/decks/search?pageNumber=" + page
                + "&pageSize=20&sortType=updated&sortDirection=Descending&fmt="
                + MoxfieldDeck.moxfieldFormat(format.id()) + "&minBracket=1&maxBracket=2";
        return get(url).thenCompose(body -> {
            List<String> ids = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data"))
                ids.add(e.getAsJsonObject().get("publicId").getAsString());
            Collections.shuffle(ids, rng);
            // At most CANDIDATES ids are tried: a page of 20 shuffled ids yields the first 5,
            // while a page of 3 yields all 3.
            return tryCandidates(ids.subList(0, Math.min(CANDIDATES, ids.size())), format);
        }).exceptionally(err -> {
            RenbefenMod.LOGGER.warn("Moxfield random deck search failed: {}", err.toString());
            return Optional.empty();
        });
    }

    /** First candidate that imports into a legal deck with at most 99 main and 2 commanders. */
    private static CompletableFuture<Optional<Picked>> tryCandidates(
            List<String> ids, GameFormat format) {
        // Recursion ends when the list runs out; each rejected candidate retries with the list
        // minus its head.
        if (ids.isEmpty()) return CompletableFuture.completedFuture(Optional.empty());
        return MoxfieldImporter.fetch(ids.getFirst())
                .handle((deck, err) -> {
                    // A failed import only skips this candidate, since handle turns the error into
                    // an empty result instead of failing the chain.
                    if (err != null || deck == null) return Optional.<Picked>empty();
                    // Formats that allow no sideboard get the sideboard stripped before
                    // validation, with lessonsInSideboard passed through to that stripping.
                    MoxfieldDeck usable = format.sideboardMax() == 0
                            ? deck.withoutSideboard(format.lessonsInSideboard()) : deck;
                    DeckList list = usable.toDeckList();
                    // The size check runs before full validation: a 100-card main deck or 3
                    // commanders is rejected outright.
                    boolean fits = list.mainCount() <= 99 && list.commanderCount() <= 2;
                    if (!fits || !DeckValidator.validate(list, format).legal())
                        return Optional.<Picked>empty();
                    return Optional.of(new Picked(deck.name(),
                            "https://moxfield.com/decks/" + deck.publicId(), list));
                })
                .thenCompose(found -> found.isPresent()
                        ? CompletableFuture.completedFuture(found)
                        : tryCandidates(ids.subList(1, ids.size()), format));
    }

    /** Allowed precon types for a format: commander, brawl, or constructed. */
    static Set<String> preconTypes(GameFormat format) {
        // A format without a command zone gets the constructed types; one with a command zone gets
        // the brawl types when its id contains "brawl", otherwise the commander types.
        if (format.commandZone().isEmpty()) return CONSTRUCTED_PRECONS;
        return format.id().contains("brawl") ? BRAWL_PRECONS : COMMANDER_PRECONS;
    }

    /**
     * A random legal precon of the format, fetched from MTGJSON: a few shuffled deck files
     * of the allowed types are tried until one fits. Empty when offline, the request fails
     * or no candidate fits.
     */
    static CompletableFuture<Optional<Picked>> randomPrecon(GameFormat format, Random rng) {
        if (Boolean.getBoolean("renbefen.offline"))
            return CompletableFuture.completedFuture(Optional.empty());
        // The MTGJSON deck index is fetched once, then filtered to file names of the allowed
        // precon types before shuffling and trimming to PRECON_CANDIDATES.
        return get(System.getProperty("renbefen.mtgjson", MTGJSON) + "DeckList.json").thenCompose(body -> {
            List<String> files = new ArrayList<>(
                    MtgjsonDeck.files(JsonParser.parseString(body).getAsJsonObject()
                            .getAsJsonArray("data"), preconTypes(format)));
            Collections.shuffle(files, rng);
            return tryPrecons(files.subList(0, Math.min(PRECON_CANDIDATES, files.size())), format);
        }).exceptionally(err -> {
            RenbefenMod.LOGGER.warn("MTGJSON precon list failed: {}", err.toString());
            return Optional.empty();
        });
    }

    /** First precon (in the given order) that is a legal deck of the format. */
    private static CompletableFuture<Optional<Picked>> tryPrecons(
            List<String> files, GameFormat format) {
        if (files.isEmpty()) return CompletableFuture.completedFuture(Optional.empty());
        return get(System.getProperty("renbefen.mtgjson", MTGJSON) + "decks/" + files.getFirst() + ".json")
                .handle((body, err) -> {
                    // Only a failed download is absorbed per candidate here; an exception thrown
                    // while reading the deck JSON below fails the whole chain, which randomPrecon
                    // turns into an empty result.
                    if (err != null || body == null) return Optional.<Picked>empty();
                    var data = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
                    DeckList list = MtgjsonDeck.parse(data);
                    // With no sideboard allowed, the sideboard is dropped entirely while
                    // commanders and main deck are kept.
                    if (format.sideboardMax() == 0)
                        list = new DeckList(list.commanders(), list.main(), List.of());
                    boolean fits = list.mainCount() <= 99 && list.commanderCount() <= 2;
                    // The source label shown to the player joins the deck's type, bracketed set
                    // code and release date.
                    String label = data.get("type").getAsString() + " ["
                            + data.get("code").getAsString() + "], "
                            + data.get("releaseDate").getAsString();
                    return fits && DeckValidator.validate(list, format).legal()
                            ? Optional.of(new Picked(data.get("name").getAsString(), label, list))
                            : Optional.<Picked>empty();
                })
                .thenCompose(found -> found.isPresent()
                        ? CompletableFuture.completedFuture(found)
                        : tryPrecons(files.subList(1, files.size()), format));
    }

    /** Offline stand-in: a name-tagged packaged precon. */
    static Optional<Picked> bundledPrecon(GameFormat format, Random rng) {
        var pool = new ArrayList<com.renbefen.mc.core.npc.NpcDeck>();
        // Every bracket is scanned, and a deck qualifies when its name contains NAME_TAG in any
        // letter case, compared under the root locale.
        for (Bracket b : Bracket.values())
            for (var d : RenbefenData.decks(format.id(), b))
                if (d.name().toLowerCase(java.util.Locale.ROOT).contains(NAME_TAG))
                    pool.add(d);
        if (pool.isEmpty()) return Optional.empty();
        var d = pool.get(rng.nextInt(pool.size()));
        return Optional.of(new Picked(d.name(), d.source(), d.deck()));
    }

    /** Offline stand-in: any packaged exhibition or core-bracket deck for the format. */
    static Optional<Picked> bundled(GameFormat format, Random rng) {
        // Exhibition and core decks share one pool picked uniformly, so the bracket with more
        // decks is proportionally more likely.
        var pool = new ArrayList<com.renbefen.mc.core.npc.NpcDeck>(
                RenbefenData.decks(format.id(), Bracket.EXHIBITION));
        pool.addAll(RenbefenData.decks(format.id(), Bracket.CORE));
        if (pool.isEmpty()) return Optional.empty();
        var d = pool.get(rng.nextInt(pool.size()));
        return Optional.of(new Picked(d.name(), d.source(), d.deck()));
    }

    /**
     * Every live lookup goes through this single GET helper with its JSON Accept header.
     */
    private static CompletableFuture<String> get(String url) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", "Shandalaresque (Minecraft mod; starter decks)")
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(20))
                .GET().build();
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(r -> {
                    // Any status other than 200 fails the future with IllegalStateException, which
                    // the callers' exceptionally or handle turn into an empty result.
                    if (r.statusCode() != 200)
                        throw new IllegalStateException("Moxfield answered HTTP " + r.statusCode());
                    return r.body();
                });
    }
}
