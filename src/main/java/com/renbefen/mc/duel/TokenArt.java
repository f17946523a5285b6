/*
 * Resolves which Scryfall card image a token should show. lookUp queues every printing not yet
 * started and fetches them one at a time over HTTP, spacing requests apart and retrying failures
 * with back-off. Each answer is checked by matches and stored in a shared concurrent cache. idFor
 * reads only that cache, so it returns null until some lookup has finished, and the caller's
 * callback is the cue to ask again. source is a separate, pure decision about which kind of art
 * reference to use.
 */
package com.renbefen.mc.duel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.duel.DuelEngine;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Token art looked up on Scryfall, one printing ({@code set/number}) at a time.
 *
 * <p>The {@code TOKEN_ART} config picks which of the resolved printings is shown: none,
 * newest, oldest, or any other value for a pick spread by card id. A printing only counts
 * when Scryfall's card really is the token in question (see {@link #matches}).
 */
final class TokenArt {
    private TokenArt() {
    }

    /** Where a token's art comes from. */
    enum Source {
        /** The token's own known art. */
        ART_ID,
        /** The art of one of its printings. */
        PRINTING,
        /** Looked up by name. */
        NAME
    }

    /**
     * A name not ending in {@code " Token"} is a copy of a card: its printing when it has one,
     * else its name. A real token uses its known art first, and falls back to its printing only
     * when art is off.
     */
    static Source source(String name, boolean hasPrinting, boolean artKnown, boolean artOff) {
        // Example: "Goblin Token" is a real token, while "Goblin" is treated as a copy of a card
        // and never reaches the known-art check.
        boolean copyOfCard = !name.endsWith(" Token");
        if (copyOfCard) {
            return hasPrinting ? Source.PRINTING : Source.NAME;
        }
        // Known art wins even when artOff is true; artOff only chooses between printing and name
        // when no art is known.
        if (artKnown) {
            return Source.ART_ID;
        }
        return artOff && hasPrinting ? Source.PRINTING : Source.NAME;
    }

    /** A resolved printing id, or {@code ""} for a printing we know has none. */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    /** Everything a lookup has been started for, so nothing is fetched twice. */
    private static final Set<String> STARTED = ConcurrentHashMap.newKeySet();

    /** Pause between one printing's lookup and the next. */
    private static final long MIN_GAP_MS = 120;
    /**
     * One client shared by all lookups. Connecting gives up after 10 seconds, and each request
     * sets its own 20-second overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Lets lookups run even when {@code -Dshandalar.offline} is set. */
    static volatile boolean forceOnline;

    /**
     * The Scryfall id whose art a token should show, per the config, from the printings
     * resolved so far; {@code null} when art is off or none has been found.
     */
    static String idFor(DuelEngine.CardRef ref) {
        // Lower-cased so the config value matches regardless of case, as lookUp does with
        // equalsIgnoreCase.
        String mode = RenbefenConfig.TOKEN_ART.get().toLowerCase(Locale.ROOT);
        if (mode.equals("none")) {
            return null;
        }
        // Collects distinct non-empty ids in the order of ref.printings(). Printings not yet
        // resolved, or known to have no match, are skipped, and two printings that resolve to the
        // same card count once.
        List<String> ids = new ArrayList<>();
        for (String p : ref.printings()) {
            String id = CACHE.get(p);
            if (id != null && !id.isEmpty() && !ids.contains(id)) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return null;
        }
        String first;
        switch (mode) {
            case "newest":
                // newest and oldest take the two ends of that list, so they follow the order in
                // which the printings are listed.
                first = ids.getFirst();
                break;
            case "oldest":
                first = ids.getLast();
                break;
            // For any other mode, floorMod keeps the index in 0..size-1 even when the product
            // overflows to a negative value. Example: card id 1 with three ids gives
            // floorMod(-1640531535, 3) = 0.
            default:
                // Hash the card id so each card keeps the same pick.
                first = ids.get(Math.floorMod(ref.id() * -1640531535, ids.size()));
                break;
        }
        return first;
    }

    /** Starts fetching every printing not asked for yet; {@code then} runs each time one is found. */
    static void lookUp(DuelEngine.CardRef ref, Runnable then) {
        // && binds before ||, so the offline property blocks only when forceOnline is false, and
        // mode none always blocks. Nothing is marked started when blocked, so a later call can
        // still start the lookups.
        if (Boolean.getBoolean("renbefen.offline") && !forceOnline
                || RenbefenConfig.TOKEN_ART.get().equalsIgnoreCase("none")) {
            return;
        }
        // Set.add returns false for a printing already started, so this filter claims and skips in
        // one atomic step per printing. Concurrent calls for cards that share a printing never
        // both fetch it.
        List<String> todo = ref.printings().stream().filter(STARTED::add).toList();
        if (!todo.isEmpty()) {
            // Only the first printing is requested here; the rest follow one by one through next's
            // callback chain, so each call has at most one request in flight.
            next(ref, todo, 0, then);
        }
    }

    /**
     * Indexed by the try that just failed: tries 2, 3 and 4 wait 2, 6 and 15 seconds, and a failed
     * fourth try gives up.
     */
    private static final long[] BACKOFF_SECONDS = {0, 2, 6, 15};

    private static void next(DuelEngine.CardRef ref, List<String> todo, int i, Runnable then) {
        if (i >= todo.size()) return;
        attempt(ref, todo.get(i), 1, found -> {
            if (found) then.run();
            // Space the requests out between printings too, not just between retries.
            CompletableFuture.delayedExecutor(MIN_GAP_MS, TimeUnit.MILLISECONDS).execute(() -> next(ref, todo, i + 1, then));
        });
    }

    /**
     * Fetches one printing. A 200 or a 404 is an answer; any other status or a failed request
     * is tried again after a back-off.
     */
    private static void attempt(DuelEngine.CardRef ref, String printing, int tryNo, Consumer<Boolean> done) {
        // Printings are expected as set/number. The set is lower-cased and both parts are
        // URL-encoded separately, so the slash between them stays a path separator.
        int slash = printing.indexOf('/');
        String set = printing.substring(0, slash).toLowerCase(Locale.ROOT);
        String number = printing.substring(slash + 1);

        String url = System.getProperty("renbefen.scryfallApi", "https://api.scryfall.com") + "/cards/"
                + URLEncoder.encode(set, StandardCharsets.UTF_8) + "/"
                + URLEncoder.encode(number, StandardCharsets.UTF_8);

        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "Shandalaresque/renbefen (Minecraft mod; token art)")
                .header("Accept", "application/json")
                .GET().build();

        // Asynchronous: the response handler runs on the client's executor, not on the caller's
        // thread.
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(resp -> {
                    int code = resp.statusCode();
                    if (code == 200) {
                        // An exception thrown in this handler, such as a body that is not a JSON
                        // object or a card without an id, fails the stage and reaches
                        // exceptionally below, so it is retried like a network error.
                        JsonObject card = JsonParser.parseString(resp.body()).getAsJsonObject();
                        boolean it = matches(card, ref.name(), ref.tokenScript());
                        // A printing that is not this token contributes nothing —
                        // and is not retried, because Scryfall answered and the answer is no.
                        CACHE.put(printing, it ? card.get("id").getAsString() : "");
                        if (!it) RenbefenMod.LOGGER.debug("Token art: {} isn't {} ({})",
                                printing, ref.name(), ref.tokenScript());
                        done.accept(it);
                    } else if (code == 404) {
                        // A 404 means the printing does not exist; it is cached as known-missing
                        // and not retried.
                        CACHE.put(printing, "");
                        done.accept(false);
                    } else {
                        // Every other status, such as rate limiting or a server error, goes
                        // through the back-off.
                        retry(ref, printing, tryNo, "HTTP " + code, done);
                    }
                })
                .exceptionally(e -> { retry(ref, printing, tryNo, e.toString(), done); return null; });
    }

    private static void retry(DuelEngine.CardRef ref, String printing, int tryNo, String why,
                              Consumer<Boolean> done) {
        // tryNo counts from 1, so this gives up after the fourth try.
        if (tryNo >= BACKOFF_SECONDS.length) {
            RenbefenMod.LOGGER.warn("No token art from {} for {} after {} tries ({})",
                    printing, ref.name(), tryNo, why);
            // Known-missing is better than unknown-queued: one bad printing must not loop forever.
            CACHE.put(printing, "");
            done.accept(false);
            return;
        }
        RenbefenMod.LOGGER.debug("Token art {} for {}: {}; trying again in {}s",
                printing, ref.name(), why, BACKOFF_SECONDS[tryNo]);
        // The wait runs on a delayed executor without blocking a thread. The retry keeps the same
        // done callback, so next still advances exactly once per printing.
        CompletableFuture.delayedExecutor(BACKOFF_SECONDS[tryNo], TimeUnit.SECONDS)
                .execute(() -> attempt(ref, printing, tryNo + 1, done));
    }

    /** {@code b_1_1_leviathan_lord} → colours, stats, and the rest of the script name. */
    private static final Pattern STATS = Pattern.compile("^([wubrgc]+)_(x|\\*|\\d+)_(x|\\*|\\d+)_(.+)$");
    /**
     * Used only when the script has no power/toughness part. Example: "r_elemental" gives colours
     * r and rest elemental.
     */
    private static final Pattern COLOURS = Pattern.compile("^([wubrgc]+)_(.+)$");

    /**
     * Is this Scryfall card the token the script means?
     *
     * <p>It must be a token, carry the token's name (on the card or one of its faces), and,
     * when there is a script, match its colours, power and toughness, and have every keyword
     * the card lists named in the script.
     */
    static boolean matches(JsonObject card, String tokenName, String script) {
        // A missing type_line or layout reads as empty, so the card must call itself a token in at
        // least one of them.
        String type = str(card, "type_line");
        String layout = str(card, "layout");
        if (!type.contains("Token") && !layout.contains("token")) return false;

        // The name to look for, without a trailing " Token".
        String want = tokenName.endsWith(" Token")
                ? tokenName.substring(0, tokenName.length() - " Token".length())
                : tokenName;

        // Single-faced cards have no card_faces, so the card itself stands in as its only face.
        List<JsonObject> faces = new ArrayList<>();
        if (card.has("card_faces")) card.getAsJsonArray("card_faces").forEach(f -> faces.add(f.getAsJsonObject()));
        if (faces.isEmpty()) faces.add(card);

        // A face whose own name matches comes first; failing that, a match on the whole card's
        // name uses the first face. Case is ignored, so "Goblin Token" matches a card named
        // "goblin".
        JsonObject face = faces.stream().filter(f -> str(f, "name").equalsIgnoreCase(want)).findFirst()
                .orElse(str(card, "name").equalsIgnoreCase(want) ? faces.getFirst() : null);
        if (face == null) return false;

        if (script == null || script.isEmpty()) return true; // nothing more to check against

        // Scripts are lower-cased first, so the patterns only need lower-case letters.
        String s = script.toLowerCase(Locale.ROOT);
        String colours = null, rest = s;
        Matcher stats = STATS.matcher(s);
        // Example: "wg_x_x_ooze" gives colours wg and rest ooze, and needs both power and
        // toughness printed as something other than a plain number.
        if (stats.matches()) {
            colours = stats.group(1);
            rest = stats.group(4);
            if (!stat(stats.group(2), str(face, "power")) || !stat(stats.group(3), str(face, "toughness")))
                return false;
        } else {
            Matcher c = COLOURS.matcher(s);
            if (c.matches()) { colours = c.group(1); rest = c.group(2); }
        }

        if (colours != null) {
            Set<String> have = new HashSet<>();
            // Face colours win over the card's; if neither is an array, the card counts as
            // colourless.
            JsonElement cs = face.has("colors") ? face.get("colors") : card.get("colors");
            if (cs != null && cs.isJsonArray())
                cs.getAsJsonArray().forEach(e -> have.add(e.getAsString().toLowerCase(Locale.ROOT)));
            Set<String> wanted = new HashSet<>();
            // c adds nothing, so "c" requires an empty colour set and "wc" is the same as "w". The
            // sets must be equal: a white-green card fails a script that names only w.
            for (char ch : colours.toCharArray()) if (ch != 'c') wanted.add(String.valueOf(ch));
            if (!have.equals(wanted)) return false;
        }

        // Every keyword the card has must appear as a whole word in what is left of the script.
        String named = "_" + rest + "_";
        if (card.has("keywords"))
            for (JsonElement k : card.getAsJsonArray("keywords")) {
                // Normalised to script style: "First strike" becomes first_strike, and hyphens are
                // dropped. Keywords come from the whole card, not the chosen face, and extra words
                // in the script are allowed.
                String kw = k.getAsString().toLowerCase(Locale.ROOT).replace(' ', '_').replace("-", "");
                if (!named.contains("_" + kw + "_")) return false;
            }
        return true;
    }

    /**
     * Example: script x or * matches a printed "*" and also a missing value, which str returns as
     * empty. A number must equal the printed text exactly.
     */
    private static boolean stat(String scripted, String printed) {
        // A variable in the script matches any printed value that is not a plain number.
        if (scripted.equals("x") || scripted.equals("*")) return !printed.matches("\\d+");
        return scripted.equals(printed);
    }

    private static String str(JsonObject o, String key) {
        // Missing keys and JSON nulls both read as empty, which callers treat as no match or no
        // value.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
