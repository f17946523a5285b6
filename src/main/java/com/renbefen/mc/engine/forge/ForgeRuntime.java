/*
 * Prepares Forge's process-wide card data once and keeps the outcome in a volatile state that any
 * thread can read. startAsync and loadNow both lead to load, which resolves res, either a
 * developer folder or the bundled zip unpacked into the cache. load then sets up localization,
 * type lists, picture folders, the card and token readers, StaticData and the AI profiles, in that
 * order, before marking the engine READY. After a successful boot it may start CardDataUpdater and
 * clear replaced copies in the background. The unpacking helpers store card and token scripts in
 * one zip per folder, and packedScripts lists those entries so the updater leaves them alone.
 */
package com.renbefen.mc.engine.forge;

import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.core.deck.DeckValidator;

import forge.CardStorageReader;
import forge.ImageKeys;
import forge.StaticData;
import forge.ai.AiProfileUtil;
import forge.card.CardType;
import forge.game.card.CardUtil;
import forge.util.FileSection;
import forge.util.FileUtil;
import forge.util.Lang;
import forge.util.Localizer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstraps Forge's static card/rules engine once per JVM.
 *
 * Forge keeps its reference data (the card database, languages, type lists, editions, AI profiles)
 * in process-wide static singletons, so this is a singleton too and every duel shares it.
 *
 * Boot can run on a background thread ({@link #startAsync}) or be waited on ({@link #loadNow}).
 */
public final class ForgeRuntime {
    private static final Logger LOG = LoggerFactory.getLogger("Shandalaresque/Forge");

    /** Where boot is: nothing started, under way, ready, or failed. */
    public enum State { NOT_STARTED, LOADING, READY, FAILED }

    /** Serializes work that touches Forge's card db from different threads. */
    static final ReentrantLock CARD_DB = new ReentrantLock();

    /** Part of the res stamp; a new value makes an installed res be unpacked again. See {@link #resolveRes}. */
    static final String DATA_REVISION = "4";

    /**
     * Changed under the class lock by startAsync and loadNow, and by load on whichever thread runs
     * it; volatile so state() sees the latest value without locking.
     */
    private static volatile State state = State.NOT_STARTED;
    /**
     * Stays empty unless a boot fails.
     */
    private static volatile String error = "";
    /** The background boot thread started by startAsync, if any; guarded by the class lock. */
    private static Thread bootThread;

    private ForgeRuntime() {
    }

    /** Where boot is: nothing started, under way, ready, or failed. */
    public static State state() {
        return state;
    }

    /** Why boot failed: the exception's simple class name and its message. */
    public static String error() {
        return error;
    }

    /**
     * Kick off boot on a background thread if it hasn't been started. Safe to call repeatedly and
     * from any thread.
     */
    public static synchronized void startAsync(Path cacheDir) {
        // Only the first call starts a thread; later calls find LOADING, READY or FAILED and
        // return.
        if (state != State.NOT_STARTED) {
            return;
        }
        // Set before the thread starts and inside the lock, so two racing callers can't both start
        // one.
        state = State.LOADING;
        Thread t = new Thread(() -> load(cacheDir), "renbefen-forge-init");
        t.setDaemon(true);
        bootThread = t;
        t.start();
    }

    /** Boot on the calling thread unless boot already finished, and report where it ended. */
    public static synchronized State loadNow(Path cacheDir) {
        // A boot already running on the background thread is waited for rather than repeated;
        // NOT_STARTED leads to load on this thread. After either, state is READY or FAILED, and a
        // finished boot is never repeated.
        if (state == State.LOADING && bootThread != null) {
            try {
                bootThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return state;
            }
        }
        if (state == State.NOT_STARTED || state == State.LOADING) {
            state = State.LOADING;
            load(cacheDir);
        }
        return state;
    }

    /** Sets up res/, localization, type lists, picture dirs, and the card database, into the static singletons. */
    private static void load(Path cacheDir) {
        long t0 = System.currentTimeMillis();
        try {
            // Every later step reads from this folder, so it comes first; a failure here, such as
            // a missing bundled zip, ends in FAILED.
            Path res = resolveRes(cacheDir);
            long tRes = System.currentTimeMillis();

            Localizer.getInstance().initialize("en-US", res.resolve("languages").toString());
            Lang.createInstance("en-US");

            // Must come before the card readers: scripts can't be parsed without the type lists.
            loadTypeLists(res);

            // Every picture kind shares one folder in the cache.
            String pics = Files.createDirectories(cacheDir.resolve("forge-pics")).toString();
            ImageKeys.initializeDirs(pics, new HashMap<>(), pics, pics, pics, pics, pics, pics, pics);

            // Forge wants a folder for custom editions; it gets one in the cache.
            String customEditions = Files.createDirectories(cacheDir.resolve("forge-custom-editions")).toString();
            // Readers for the card and token script folders; the time from res being ready to here
            // is logged as the card index.
            CardStorageReader cards = new CardStorageReader(
                    res.resolve("cardsfolder").toString(), null, true);
            CardStorageReader tokens = new CardStorageReader(
                    res.resolve("tokenscripts").toString(), null, false);
            long tCards = System.currentTimeMillis();

            // Building StaticData makes it the instance that StaticData.instance() returns
            // elsewhere, as in ForgeDecks and ForgeScripts.
            new StaticData(cards, tokens, null, null,
                    res.resolve("editions").toString(),
                    customEditions,                            // custom
                    res.resolve("blockdata").toString(),
                    res.resolve("setlookup").toString(),
                    "LATEST_ART_ALL_EDITIONS",
                    true, true, false, false);
            // AI profiles from res/ai.
            AiProfileUtil.loadAllProfiles(res.resolve("ai").toString());
            // If the catalog or the updater start throws after this, the catch turns the state
            // back into FAILED.
            state = State.READY;
            // The catalog reads from StaticData, which only exists once the card db is up.
            DeckValidator.catalog(new ForgeSetCatalog());
            // A dev copy set by -Dshandalar.forgeRes isn't updated or cleaned up around.
            if (System.getProperty("renbefen.forgeRes") == null) {
                // Turning updates off in config skips only the updater; the cleanup below still
                // runs.
                if (updatesEnabled()) {
                    CardDataUpdater.startAsync(res);
                }
                // Replaced copies are deleted in the background, so start-up doesn't wait on them.
                clearOldCopiesAsync(cacheDir);
            }
            long t1 = System.currentTimeMillis();
            // Example: a 5000 ms boot with res ready at 1200 ms and readers at 2000 ms logs card
            // data 1200, card index 800 and the rest 3000.
            LOG.info("Forge rules engine ready in {} ms ({} editions; card data {} ms, card index {} ms, "
                    + "editions and the rest {} ms)",
                    t1 - t0, StaticData.instance().getEditions().size(),
                    tRes - t0, tCards - tRes, t1 - tCards);
        } catch (Throwable e) {
            // Kept for error(); a throwable with no message shows as the class name followed by
            // null.
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
            state = State.FAILED;
            LOG.error("Forge rules engine failed to load; duels fall back to tabletop mode", e);
        }
    }

    /**
     * Whether the card catch-up is allowed at all. Config may not be loaded in every context boot runs in,
     * and an unloaded config means the feature is on.
     */
    private static boolean updatesEnabled() {
        try {
            return RenbefenConfig.CARD_DATA_UPDATES.get();
        } catch (RuntimeException notLoadedYet) {
            return true;
        }
    }

    /**
     * Load Forge's card type lists and non-stacking keyword list, once each; card scripts can't be
     * parsed without the type lists.
     */
    static void loadTypeLists(Path res) {
        // Each of the three guards makes a repeated call a no-op, so the lists are parsed at most
        // once per JVM.
        if (!CardType.Constant.LOADED.isSet()) {
            Map<String, List<String>> sections = FileSection.parseSections(
                    FileUtil.readFile(res.resolve("lists/TypeLists.txt").toString()));
            // LOADED is set only after every section parsed, so a throw here leaves it unset and a
            // later call parses again.
            sections.forEach(CardType.Helper::parseTypes);
            CardType.Constant.LOADED.set();
        }
        if (CardUtil.NON_STACKING_LIST.isEmpty()) {
            for (String kw : FileUtil.readFile(res.resolve("lists/NonStackingKWList.txt").toString())) {
                // Lines of one character or none are skipped, which drops blank lines.
                if (kw.length() > 1) {
                    CardUtil.NON_STACKING_LIST.add(kw);
                }
            }
        }
        // Checked whether or not this call loaded anything, so a type list without basic types
        // stops boot here.
        if (CardType.Constant.BASIC_TYPES.isEmpty()) {
            throw new IllegalStateException(
                    "Forge card subtypes didn't load (lists/TypeLists.txt)");
        }
    }

    /**
     * The live res dir: the folder named by -Dshandalar.forgeRes when it holds a cardsfolder, otherwise the
     * jar's bundled zip unpacked under {@code <cacheDir>/forge-res}.
     *
     * The unpacked copy is reused while its stamp matches the bundled Forge commit and
     * {@link #DATA_REVISION}; otherwise it is replaced.
     */
    static Path resolveRes(Path cacheDir) throws IOException {
        String dev = System.getProperty("renbefen.forgeRes");
        // A dev folder without a cardsfolder is ignored and the bundled copy is used instead.
        if (dev != null && Files.isDirectory(Path.of(dev, "cardsfolder"))) {
            return Path.of(dev);
        }
        // Example: FORGE_COMMIT holding abc123 gives abc123+r4; without that resource it is
        // unknown+r4, which still matches on later starts.
        String version = bundledVersion() + "+r" + DATA_REVISION;
        Path dir = cacheDir.resolve("forge-res");
        Path marker = dir.resolve(".complete");
        // The marker is written only after unpack finishes, so an interrupted unpack leaves no
        // marker and is replaced on the next start.
        if (Files.exists(marker) && Files.readString(marker).trim().equals(version)) {
            return dir;
        }
        try (InputStream in = ForgeRuntime.class.getResourceAsStream("/renbefen_forge/forge-res.zip")) {
            if (in == null) {
                throw new IOException("Forge card data is not bundled (renbefen_forge/forge-res.zip"
                        + " missing from the jar)");
            }
            // A stale or half-written copy is moved aside rather than unpacked over, so no old
            // loose file survives into the new copy.
            if (Files.exists(dir)) {
                LOG.info("Replacing the Forge card data in {} with this version's", dir);
                // Park the old copy to be deleted in the background instead of deleting it now.
                try {
                    // The millisecond suffix keeps repeated replacements apart;
                    // clearOldCopiesAsync finds them by the prefix alone.
                    Files.move(dir, cacheDir.resolve(OLD_COPY + System.currentTimeMillis()));
                } catch (IOException cantMove) {
                    deleteTree(dir); // nowhere to park it; go direct rather than not at all
                }
            }
            LOG.info("Unpacking Forge card data to {} (first run only)", dir);
            unpack(in, dir);
        }
        // Stamp the unpacked copy as complete for this version.
        Files.writeString(marker, version, StandardCharsets.UTF_8);
        return dir;
    }

    /** Where a replaced Forge card data copy is parked until it can be cleared quietly in the background. */
    static final String OLD_COPY = "forge-res.old-";

    /**
     * Clear forge-res.old-* copies left behind by a previous replacement, on a low-priority background
     * thread (see {@link #resolveRes}).
     */
    private static void clearOldCopiesAsync(Path cacheDir) {
        Thread t = new Thread(() -> {
            try (Stream<Path> list = Files.list(cacheDir)) {
                // toList collects the matches before any deletion, so the listing isn't changed
                // under the open stream.
                for (Path old : list.filter(p -> p.getFileName().toString().startsWith(OLD_COPY)).toList()) {
                    deleteTree(old);
                }
            } catch (IOException | RuntimeException e) {
                // Whatever is left keeps its prefix and is tried again on the next boot.
                LOG.debug("Old Forge card data not cleared yet: {}", e.toString());
            }
        }, "renbefen-forge-cleanup");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** The Forge commit this jar was packaged against, for the res stamp. */
    private static String bundledVersion() throws IOException {
        try (InputStream in = ForgeRuntime.class.getResourceAsStream("/renbefen_forge/FORGE_COMMIT")) {
            // A jar without the resource stamps as unknown instead of failing boot.
            return in == null ? "unknown" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Delete a directory and everything under it. */
    static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order visits children before their parents, so each directory is
            // already empty when its turn comes.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    /** The directories whose scripts are packed into a single cardsfolder.zip each instead of loose files. */
    static final List<String> PACKED = List.of("cardsfolder", "tokenscripts");
    static final String PACK = "cardsfolder.zip";

    /**
     * The installer: unzip the bundled resource into the given dir, except that the scripts under the
     * {@link #PACKED} folders are repacked into one {@link #PACK} per folder rather than written out
     * as loose files.
     */
    static void unpack(InputStream in, Path dir) throws IOException {
        Files.createDirectories(dir);
        // Absolute and normalized so the startsWith test below compares like with like.
        Path root = dir.toAbsolutePath().normalize();
        // One output per packed tree, compressed at the fastest level.
        java.util.Map<String, ZipOutputStream> packs = new java.util.HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String name = e.getName();
                Path out = root.resolve(name).normalize();
                // Refuses any entry, such as one holding .., that would land outside the target;
                // the whole unpack fails and resolveRes writes no marker.
                if (!out.startsWith(root)) {
                    throw new IOException("bad entry " + name);
                }
                // The first path segment picks the handling: cardsfolder/a/x.txt has folder
                // cardsfolder, while a top-level file has an empty folder and is copied as it is.
                String folder = name.contains("/") ? name.substring(0, name.indexOf('/')) : "";
                if (PACKED.contains(folder)) {
                    // The folder is dropped from the entry name, so cardsfolder/a/x.txt is stored
                    // as a/x.txt in cardsfolder/cardsfolder.zip; packedScripts adds the folder
                    // back.
                    String inPack = name.substring(folder.length() + 1);
                    // Only .txt scripts go into the pack; upcoming/ is left out.
                    if (e.isDirectory() || !inPack.endsWith(".txt") || inPack.startsWith("upcoming/")) {
                        continue;
                    }
                    ZipOutputStream pack = packs.get(folder);
                    // A pack is opened on its folder's first script and stays open for the rest of
                    // the stream.
                    if (pack == null) {
                        Path packFile = root.resolve(folder).resolve(PACK);
                        Files.createDirectories(packFile.getParent());
                        pack = new ZipOutputStream(new BufferedOutputStream(
                                Files.newOutputStream(packFile)));
                        pack.setLevel(Deflater.BEST_SPEED);
                        packs.put(folder, pack);
                    }
                    pack.putNextEntry(new ZipEntry(inPack));
                    // transferTo copies only the current entry, since the zip stream reports its
                    // end at the entry's end.
                    zip.transferTo(pack);
                    pack.closeEntry();
                } else if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // REPLACE_EXISTING lets a re-run over a partly filled folder succeed.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } finally {
            // Close every pack before reporting any one failure, so none is left open.
            IOException failed = null;
            for (ZipOutputStream pack : packs.values()) {
                try {
                    pack.close();
                } catch (IOException e) {
                    // Only the last close failure is kept and thrown.
                    failed = e;
                }
            }
            if (failed != null) {
                throw failed;
            }
        }
    }

    /** The files the packs supply, under their res-relative names. */
    static Set<String> packedScripts(Path res) throws IOException {
        // Names match underRes output, e.g. tokenscripts/x.txt, which lets CardDataUpdater skip
        // packed files with a set lookup.
        Set<String> out = new HashSet<>();
        for (String folder : PACKED) {
            Path pack = res.resolve(folder).resolve(PACK);
            // A missing pack, as in a dev folder of loose files, adds nothing.
            if (!Files.exists(pack)) {
                continue;
            }
            try (ZipFile z = new ZipFile(pack.toFile())) {
                z.stream().filter(e -> !e.isDirectory())
                        .forEach(e -> out.add(folder + "/" + e.getName()));
            }
        }
        return out;
    }
}
