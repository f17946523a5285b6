/*
 * Brings res's card scripts, token scripts and edition files up to the head of Forge's master
 * branch. startAsync runs run once on a daemon thread. run reads the state file for the last
 * applied commit and check time, asks the GitHub API for the head commit and its full file tree,
 * and keeps the files whose blob ids differ from the local copies. download fetches those four at
 * a time, vetting each script through a Check before writing it. The shared fetched set records
 * which scripts the updater owns, so later passes can tell them from hand-placed ones, and the
 * state file is rewritten last.
 */
package com.renbefen.mc.engine.forge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check Forge's card repo and pull in any new or changed card, token and edition files.
 *
 * The files that changed since the last check are fetched into res/ and are playable after the next start.
 * Each fetched card or token script is first read and built with Forge's own reader; one that doesn't build
 * under this engine is left out.
 *
 * Files supplied by the packed archives are never touched, and a card or token script on disk that this
 * updater didn't fetch is taken as one a player supplied by hand and left as it is.
 */
public final class CardDataUpdater {
    private static final Logger LOG = LoggerFactory.getLogger("Shandalaresque/CardData");

    /**
     * Owner and name of the repository, spliced into both the API paths and the raw-content paths.
     */
    private static final String REPO = "Card-Forge/forge";
    /** The folders the updater fetches into, and the only ones it writes into. */
    private static final String[] DIRS = {"cardsfolder", "tokenscripts", "editions"};
    /** How often a play session goes looking, at most. */
    private static final long RECHECK_MS = 6 * 60 * 60 * 1000L;
    /**
     * Name of the state file in res: the last fully applied commit, a space, and the millisecond
     * time of the last check; an empty or one-word file reads as never checked.
     */
    static final String STATE = ".updated";
    /**
     * Name of the file in res listing, one per line and sorted, the res-relative script paths this
     * updater has written; a script on disk but missing from it counts as hand-placed.
     */
    static final String FETCHED = ".fetched";
    /**
     * Whether a newly fetched script builds under the engine - Forge's own reader plus a card
     * built from it.
     */
    @FunctionalInterface
    interface Check {
        /**
         * Returns the reason the script can't be used, or empty when it can; repoPath is
         * res-relative, as underRes produces it.
         */
        Optional<String> problem(String repoPath, String script);
    }

    /**
     * Only the file name is passed on, e.g. cardsfolder/x/example.txt gives example.txt, and the
     * lock spans the whole read and build because download calls this from four pool threads at
     * once.
     */
    static final Check ENGINE = (path, script) -> {
        // Held against other threads using Forge's card db.
        ForgeRuntime.CARD_DB.lock();
        try {
            String name = path.substring(path.lastIndexOf('/') + 1);
            return ForgeScripts.problem(name, script.lines().toList());
        } finally {
            ForgeRuntime.CARD_DB.unlock();
        }
    };

    private CardDataUpdater() {
    }

    /** What one pass over Forge's repo did. */
    public record Outcome(String commit, int downloaded, int failed, int leftOut, boolean checked) {
    }

    /** Check for fresh cards in the background. Reports in the log when anything was added. */
    public static void startAsync(Path resDir) {
        // Any Throwable from the pass, a failed request or a truncated tree included, ends in one
        // warning; the daemon flag keeps this thread from holding up JVM exit.
        Thread t = new Thread(() -> {
            try {
                // The 10-second connect timeout covers every request of the pass; get and download
                // add their own per-request timeouts.
                Outcome o = run(resDir, HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build(), System.getProperty("renbefen.githubApi", "https://api.github.com"),
                        System.getProperty("renbefen.githubRaw", "https://raw.githubusercontent.com"),
                        System.currentTimeMillis(), ENGINE);
                // Only a pass that wrote or rejected something is logged, so a pass whose files
                // all failed stays silent here.
                if (o.downloaded() > 0 || o.leftOut() > 0) {
                    LOG.info("Card data updated to Forge {}: {} files fetched ({} failed, {} left out: "
                            + "scripts for a newer rules engine). New cards are playable after a restart.",
                            o.commit().substring(0, 8), o.downloaded(), o.failed(), o.leftOut());
                }
            } catch (Throwable e) {
                LOG.warn("Card data update skipped: {}", e.toString());
            }
        }, "renbefen-card-data-update");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Per-file result of download: written to disk, not fetched or not written, or rejected by the
     * Check.
     */
    private enum Fetch { LAID_DOWN, FAILED, LEFT_OUT }

    /**
     * One pass: ask GitHub what changed since the install last checked and lay those files down.
     * {@code github} and {@code raw} point at GitHub's API and CDN, or at a test server.
     */
    static Outcome run(Path res, HttpClient http, String github, String raw, long now, Check check)
            throws Exception {
        Path stateFile = res.resolve(STATE);
        String applied = "";
        long checked = 0;
        if (Files.exists(stateFile)) {
            // An empty file trims to a single empty part, so applied stays empty and checked stays
            // 0; a non-numeric second word throws NumberFormatException out of run.
            String[] parts = Files.readString(stateFile, StandardCharsets.UTF_8).trim().split("\\s+");
            applied = parts.length > 0 ? parts[0] : "";
            if (parts.length > 1) {
                checked = Long.parseLong(parts[1]);
            }
        }
        // RECHECK_MS is 21,600,000 ms, six hours; with no state checked is 0 and the check passes,
        // while a check stamped one hour ago returns at once with checked false and no network
        // use.
        if (now - checked < RECHECK_MS) {
            return new Outcome(applied, 0, 0, 0, false);
        }
        // Where master is now.
        String head = JsonParser.parseString(get(http, github + "/repos/" + REPO + "/commits/master"))
                .getAsJsonObject().get("sha").getAsString();
        // Nothing new since the last applied commit: only stamp the check time.
        if (head.equals(applied)) {
            Files.writeString(stateFile, applied + " " + now, StandardCharsets.UTF_8);
            return new Outcome(applied, 0, 0, 0, true);
        }
        JsonObject tree = JsonParser.parseString(get(http,
                github + "/repos/" + REPO + "/git/trees/" + head + "?recursive=1")).getAsJsonObject();
        // A truncated listing would silently omit files, so the pass stops before writing
        // anything; the old stamp stays and the next start tries again.
        if (tree.has("truncated") && tree.get("truncated").getAsBoolean()) {
            throw new IOException("Forge's file tree was too large to list");
        }
        // Scripts this updater laid down on earlier passes.
        Path fetchedFile = res.resolve(FETCHED);
        // Concurrent because the download threads add to it while this thread waits on their
        // futures.
        Set<String> fetched = new ConcurrentSkipListSet<>(Files.exists(fetchedFile)
                ? Files.readAllLines(fetchedFile, StandardCharsets.UTF_8) : List.<String>of());
        // A blank line can never match a real path, so it is dropped.
        fetched.remove("");
        // Scripts the packed archives already supply are left to them.
        Set<String> packed = ForgeRuntime.packedScripts(res);
        List<String> want = new ArrayList<>();
        // Only blob entries, i.e. files, are candidates, and each must map under res through
        // underRes.
        for (JsonElement el : tree.getAsJsonArray("tree")) {
            JsonObject o = el.getAsJsonObject();
            if (!"blob".equals(o.get("type").getAsString())) {
                continue;
            }
            String rel = underRes(o.get("path").getAsString());
            if (rel == null) {
                continue;
            }
            Path local = res.resolve(rel).normalize();
            // normalize plus startsWith keeps every write inside res; packed paths match because
            // packedScripts names them the same res-relative way.
            if (!local.startsWith(res.normalize()) || packed.contains(rel)) {
                continue;
            }
            boolean exists = Files.exists(local);
            // Only scripts get this protection: an editions file on disk is compared and replaced
            // like any other.
            if (exists && script(rel) && !fetched.contains(rel)) {
                continue; // dropped in by hand
            }
            // Equal blob ids mean the local bytes are exactly what the commit holds; a file
            // missing locally always lands in want.
            if (exists && blobSha(local).equals(o.get("sha").getAsString())) {
                continue; // already current
            }
            want.add(rel);
        }
        int ok = 0;
        int failed = 0;
        int leftOut = 0;
        // The new commit is recorded only when every file made it, so a failed pass is tried again.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // Every download is submitted before any result is read, so up to four run at once;
            // download turns every Exception into FAILED instead of throwing.
            List<Future<Fetch>> results = new ArrayList<>();
            for (String rel : want) {
                results.add(pool.submit(() -> download(http, raw, head, res, rel, check, fetched)));
            }
            for (Future<Fetch> f : results) {
                switch (f.get()) {
                    case LAID_DOWN -> ok++;
                    case FAILED -> failed++;
                    case LEFT_OUT -> leftOut++;
                }
            }
        } finally {
            // shutdown lets the pool's threads end once their queued work is done.
            pool.shutdown();
        }
        // Saved whatever the outcome, so scripts written on a pass that later failed are still
        // known as the updater's own; the TreeSet copy writes them sorted.
        Files.write(fetchedFile, new TreeSet<>(fetched), StandardCharsets.UTF_8);
        // Example: 3 fetched and 1 failed keeps the old commit with the new time, so after six
        // hours head differs again and the failed file is retried; left-out scripts aren't
        // failures and don't hold back the commit.
        Files.writeString(stateFile, (failed == 0 ? head : applied) + " " + now, StandardCharsets.UTF_8);
        // head is reported even when a failure kept it from being recorded.
        return new Outcome(head, ok, failed, leftOut, true);
    }

    /**
     * The res-relative path of a repo tree entry: a .txt file in one of the updater's folders, or null
     * for anything else.
     */
    static String underRes(String treePath) {
        // Example: forge-gui/res/editions/example.txt gives editions/example.txt, while
        // forge-gui/res/lists/TypeLists.txt gives null because lists isn't in DIRS.
        final String prefix = "forge-gui/res/";
        if (!treePath.startsWith(prefix)) {
            return null;
        }
        String rel = treePath.substring(prefix.length());
        for (String d : DIRS) {
            // The trailing slash keeps a folder like cardsfolderX from matching, and any path
            // holding .. is refused before it reaches res.resolve.
            if (rel.startsWith(d + "/") && rel.endsWith(".txt") && !rel.contains("..")) {
                return rel;
            }
        }
        return null;
    }

    /** Whether this path is a card or token script. */
    static boolean script(String rel) {
        // Editions files are not scripts: they skip the Check and the hand-placed rule.
        return rel.startsWith("cardsfolder/") || rel.startsWith("tokenscripts/");
    }

    /**
     * git's blob id: the sha1 of "blob <len>\0" and the bytes - what the API reports for files in
     * the repo, so a local file is known as current or not without fetching it.
     */
    static String blobSha(Path file) throws Exception {
        byte[] data = Files.readAllBytes(file);
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // For a 5-byte file the header is blob 5 then a NUL byte; the length is the raw byte
        // count, so bytes on disk must match the repo's exactly, line endings included, for the
        // ids to agree.
        sha.update(("blob " + data.length + "\0").getBytes(StandardCharsets.US_ASCII));
        sha.update(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : sha.digest()) {
            // Each byte as two lowercase hex digits gives the 40-character form the tree listing
            // uses.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Fetch download(HttpClient http, String raw, String commit, Path res, String rel,
            Check check, Set<String> fetched) {
        try {
            // Let URI quote the characters card file names can hold.
            URI uri = new URI(null, null, "/" + REPO + "/" + commit + "/forge-gui/res/" + rel, null);
            HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(raw + uri.getRawPath()))
                    .timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofByteArray());
            // Any status but 200 counts as FAILED, which keeps the new commit from being recorded.
            if (r.statusCode() != 200) {
                return Fetch.FAILED;
            }
            if (script(rel)) {
                // The body is decoded as UTF-8 only for the Check; the bytes written below are the
                // raw body.
                var problem = check.problem(rel, new String(r.body(), StandardCharsets.UTF_8));
                if (problem.isPresent()) {
                    LOG.debug("Left out {}: {}", rel, problem.get());
                    return Fetch.LEFT_OUT;
                }
            }
            Path target = res.resolve(rel);
            // Creates any folder the path needs that the install doesn't have yet.
            Files.createDirectories(target.getParent());
            // Write and move, so a reader never sees half a file.
            Path tmp = target.resolveSibling(target.getFileName() + ".part");
            Files.write(tmp, r.body());
            // REPLACE_EXISTING overwrites an older copy already at the target.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            if (script(rel)) {
                // Recorded only after the file is in place, so a failed write never marks a path
                // as the updater's own.
                fetched.add(rel);
            }
            return Fetch.LAID_DOWN;
        } catch (Exception e) {
            LOG.debug("Couldn't fetch {}: {}", rel, e.toString());
            return Fetch.FAILED;
        }
    }

    /**
     * Used for the two API calls; a non-200 answer throws, which ends run before any state is
     * written.
     */
    private static String get(HttpClient http, String url) throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "Shandalaresque")
                .build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) {
            throw new IOException(url + " answered " + r.statusCode());
        }
        return r.body();
    }
}
