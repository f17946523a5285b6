package com.renbefen.mc.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.engine.forge.ForgeBoosters;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scryfall printing ids for the cards a booster just pulled, keyed by set and collector number.
 *
 * <p>Ids come from one batch call to Scryfall's {@code /cards/collection}. Everything here degrades
 * to "no id": a failed request, a non-200 answer, or an unresolved set/number pair only leaves the
 * card without an id.
 */
final class ScryfallIds {

    private static final String UA = "Shandalaresque/renbefen (Minecraft mod; booster printings)";

    /** {@code "set/number"} -> Scryfall id. Never pruned. */
    private static final Map<String, String> KNOWN = new ConcurrentHashMap<>();

    /**
     * One shared client; connecting times out after 5 s, and each request after 8 s.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    private ScryfallIds() {
    }

    /** The lookup key for a printing. */
    static String key(String set, String number) {
        // Both parts are lower-cased, so "ABC/12a" and "abc/12A" share an entry.
        return set.toLowerCase(Locale.ROOT) + "/" + number.toLowerCase(Locale.ROOT);
    }

    /** The id learned for a printing by a previous pull, or empty when none is known. */
    static String known(String set, String number) {
        return KNOWN.getOrDefault(key(set, number), "");
    }

    /**
     * Batch-looks-up the Scryfall id of every pulled card whose set/number are known and not yet
     * cached, storing each hit into {@link #KNOWN}. Never fails: any transport or parse problem is
     * logged at debug.
     */
    static CompletableFuture<Void> lookUp(List<ForgeBoosters.PackCard> cards) {
        // The "renbefen.offline" system property turns off all lookups.
        if (Boolean.getBoolean("renbefen.offline")) return CompletableFuture.completedFuture(null);
        JsonArray ids = new JsonArray();
        for (var c : cards) {
            // Cards without a set or number can't be asked for, and cached ones are skipped.
            if (c.set() == null || c.set().isBlank()
                    || c.collectorNumber() == null || c.collectorNumber().isBlank()
                    || KNOWN.containsKey(key(c.set(), c.collectorNumber()))) continue;
            JsonObject id = new JsonObject();
            id.addProperty("set", c.set().toLowerCase(Locale.ROOT));
            // The number is sent as pulled; only key() lower-cases it.
            id.addProperty("collector_number", c.collectorNumber());
            ids.add(id);
        }
        // No request when nothing is left to ask.
        if (ids.isEmpty()) return CompletableFuture.completedFuture(null);
        JsonObject body = new JsonObject();
        body.add("identifiers", ids);
        HttpRequest req = HttpRequest.newBuilder(URI.create(System.getProperty("renbefen.scryfallApi", "https://api.scryfall.com")
                + "/cards/collection"))
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", UA)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        // Completes once the hits are cached; callers that need the ids must wait on it.
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(resp -> {
                    // A non-200 answer leaves the cache unchanged.
                    if (resp.statusCode() != 200) return;
                    for (JsonElement el : JsonParser.parseString(resp.body()).getAsJsonObject()
                            .getAsJsonArray("data")) {
                        JsonObject card = el.getAsJsonObject();
                        // Keys come from Scryfall's answer, not the request, and go through key()
                        // so lookups match.
                        KNOWN.put(key(card.get("set").getAsString(),
                                        card.get("collector_number").getAsString()),
                                card.get("id").getAsString());
                    }
                })
                .exceptionally(e -> {
                    // Also reached on a parse error in thenAccept; ids stored before it stay
                    // cached.
                    RenbefenMod.LOGGER.debug("Scryfall ids for a booster weren't looked up: {}",
                            e.toString());
                    return null;
                });
    }
}
