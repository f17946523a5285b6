/*
 * Stores, indexes and prunes replay files per player. file writes the game under the player's UUID
 * folder and then rebuilds that folder's index.json: it reads the index through list, appends the
 * new Entry, passes everything through prune and writes the result back. load serves a stored
 * game's raw gzip bytes by id, and list serves the index to the list screen. Ids are minted in
 * file and checked against ID wherever one becomes a path, whether it came from a request or from
 * an index entry.
 */
package com.renbefen.mc.duel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.entity.WanderingMage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Every game a player plays, kept for them to watch back. A completed game
 * is written as a header and its list of events into a gzipped JSON file under
 * the world save, one copy for each human who played it — a game between two
 * humans on the same server is in both of their vaults.
 *
 * <p>The vault keeps playable games, not a history: the {@value #KEEP} most
 * recent unstarred games per player, plus the {@value #KEEP_STARRED} most recent
 * starred ones — games against a boss, in the tournament, against another
 * player, or close to the wire.
 */
public final class ReplayVault {
    private ReplayVault() {}

    public static final int KEEP = 20;
    public static final int KEEP_STARRED = 100;

    /** Ids are our own stamps; never join a player-supplied string into a path otherwise. */
    static final Pattern ID = Pattern.compile("\\d{8}-\\d{6}-[0-9a-f]{4}");

    // ------------------------------------------------------------------ facts

    /**
     * What the recorder could not see from inside the engine: who sat where,
     * the format, and what kind of game it was.
     */
    public record Facts(List<String> seats, String format, boolean boss, boolean tournament, boolean pvp) {

        static Facts of(DuelManager.ActiveDuel duel, MinecraftServer server) {
            boolean boss = false;
            boolean tournament = false;
            if (duel.mage != null) {
                for (var level : server.getAllLevels()) {
                    // Every loaded level is searched; the first level that holds the mage sets
                    // both flags and ends the search, and if no mage is found both stay false.
                    if (duel.mageIn(level) instanceof WanderingMage mage) {
                        boss = mage.boss().isPresent();
                        // Only the presence of the key counts; its value is not read.
                        tournament = mage.getPersistentData().contains("renbefen_tournament_for");
                        break;
                    }
                }
            }
            return new Facts(List.of(duel.seatNames), duel.format.name(), boss, tournament,
                    duel.kind == DuelManager.Kind.PVP);
        }
    }

    /** One row of a vault's index, for the list screen. */
    public record Entry(String id, String title, long when, String result, boolean starred, int turns) {}

    // ------------------------------------------------------------------ storage

    static Path root(MinecraftServer server) {
        // The tree sits under the world save: renbefen/replays, then one folder per player UUID.
        return server.getWorldPath(LevelResource.ROOT).resolve("renbefen").resolve("replays");
    }

    /**
     * Called on the server thread once a game has ended. Files the game once
     * per player, unless it was watched or has no seated players.
     */
    static void save(MinecraftServer server, DuelManager.ActiveDuel duel,
                     Facts facts, List<JsonObject> events, DuelEngine.Result result, int winnerLife) {
        // Watched duels and duels without a seat-to-player array leave no file.
        if (duel.kind == DuelManager.Kind.WATCH || duel.seatPlayers == null) return;
        file(server, duel.seatPlayers, facts, events, result, winnerLife);
    }

    /**
     * Store one game once per player — {@code seatPlayers[seat]} names who sat
     * there; null seats own nothing.
     */
    public static void file(MinecraftServer server, UUID[] seatPlayers,
                            Facts facts, List<JsonObject> events, DuelEngine.Result result, int winnerLife) {
        // Only a real winner can make a game close: a winner left at 5 life counts, one at 6 does
        // not, and a draw never does.
        boolean close = result.winnerSeat() >= 0 && winnerLife <= 5;
        boolean starred = facts.boss() || facts.tournament() || facts.pvp() || close;
        // One id is minted per game and shared by every player's copy; the suffix runs from 0000
        // to ffff.
        String id = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                + "-" + String.format("%04x", ThreadLocalRandom.current().nextInt(0x10000));

        var array = new JsonArray();
        // The same event array is placed into each player's game object and serialized with it.
        events.forEach(array::add);

        // One copy per seated player.
        for (int seat = 0; seat < seatPlayers.length; seat++) {
            UUID playerId = seatPlayers[seat];
            if (playerId == null) continue;
            // A winner seat of -1 means a draw for everyone; otherwise only the winning seat reads
            // "won".
            String outcome = result.winnerSeat() == -1 ? "drawn"
                    : result.winnerSeat() == seat ? "won" : "lost";
            String title = title(facts, seat);

            var header = new JsonObject();
            header.addProperty("id", id);
            header.addProperty("title", title);
            // Each copy gets its own timestamp, and the index entry reads it back from the header,
            // so a player's file and index agree.
            header.addProperty("when", System.currentTimeMillis());
            header.addProperty("result", outcome + (close ? ", close" : ""));
            header.addProperty("starred", starred);
            header.addProperty("turns", result.turns());
            header.addProperty("seat", seat);
            header.addProperty("format", facts.format());
            var names = new JsonArray();
            facts.seats().forEach(names::add);
            header.add("seats", names);

            var game = new JsonObject();
            game.add("header", header);
            game.add("events", array);

            // A failure for one player is logged and the loop moves on, so the other players still
            // get their copies.
            try {
                Path dir = root(server).resolve(playerId.toString());
                Files.createDirectories(dir);
                Files.write(dir.resolve(id + ".json.gz"), gzip(game.toString()));

                var index = new ArrayList<>(list(server, playerId));
                index.add(new Entry(id, title, header.get("when").getAsLong(), header.get("result").getAsString(), starred, result.turns()));
                // If prune fails while deleting, the new game file is already on disk but
                // index.json is not rewritten.
                writeIndex(dir, prune(dir, index));
            } catch (IOException e) {
                RenbefenMod.LOGGER.warn("Couldn't keep a replay for {}: {}", playerId, e.toString());
            }
        }
    }

    /**
     * Names every other seat: seats A, B and C seen from seat 1 give "vs A, C", and a lone seat
     * gives "vs ?". A boss tag wins over tournament, which wins over player.
     */
    static String title(Facts facts, int seat) {
        List<String> foes = new ArrayList<>();
        for (int i = 0; i < facts.seats().size(); i++) if (i != seat) foes.add(facts.seats().get(i));
        String kind = facts.boss() ? ", boss" : facts.tournament() ? ", tournament"
                : facts.pvp() ? ", player" : "";
        return "vs " + (foes.isEmpty() ? "?" : String.join(", ", foes)) + kind;
    }

    /** This player's games, newest first. */
    public static List<Entry> list(MinecraftServer server, UUID playerId) {
        Path index = root(server).resolve(playerId.toString()).resolve("index.json");
        List<Entry> out = new ArrayList<>();
        // A player with no index yet gets an empty list.
        if (!Files.isRegularFile(index)) return out;
        try {
            // Malformed JSON or a missing field throws a RuntimeException; entries read before the
            // failure are still returned.
            for (JsonElement el : JsonParser.parseString(Files.readString(index)).getAsJsonArray()) {
                var o = el.getAsJsonObject();
                out.add(new Entry(o.get("id").getAsString(), o.get("title").getAsString(),
                        o.get("when").getAsLong(), o.get("result").getAsString(),
                        o.get("starred").getAsBoolean(), o.get("turns").getAsInt()));
            }
        } catch (IOException | RuntimeException e) {
            RenbefenMod.LOGGER.warn("Couldn't read {}'s replay index: {}", playerId, e.toString());
        }
        // Sorted by the stored "when" value, not by file order.
        out.sort((a, b) -> Long.compare(b.when(), a.when()));
        return out;
    }

    /** A game's raw compressed file, or empty if it is unknown (or the id is malformed). */
    public static Optional<byte[]> load(MinecraftServer server, UUID playerId, String id) {
        // The id is checked before it touches a path, so ids with separators or dots are refused.
        if (!ID.matcher(id).matches()) return Optional.empty(); // a path we were handed is not one we join
        Path file = root(server).resolve(playerId.toString()).resolve(id + ".json.gz");
        try {
            // The bytes are returned still gzipped, exactly as stored.
            return Files.isRegularFile(file) ? Optional.of(Files.readAllBytes(file)) : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    // ------------------------------------------------------------------ retention

    /** Keep the most recent {@value #KEEP} unstarred plus the most recent {@value #KEEP_STARRED} starred games; delete the rest. */
    static List<Entry> prune(Path dir, List<Entry> newestFirst) throws IOException {
        // Sorts the caller's list in place, so it must be mutable; file passes an ArrayList.
        newestFirst.sort((a, b) -> Long.compare(b.when(), a.when()));
        List<Entry> kept = new ArrayList<>();
        int plain = 0, starred = 0;
        for (var e : newestFirst) {
            // The two kinds are counted separately: the 21st unstarred game is dropped even while
            // only 3 starred games are kept, and the 101st starred game is dropped whatever the
            // unstarred count.
            boolean keep = e.starred() ? ++starred <= KEEP_STARRED : ++plain <= KEEP;
            if (keep) {
                kept.add(e);
            } else if (ID.matcher(e.id()).matches()) {
                // Only files named by our own stamps are deleted; other entries just leave the index.
                Files.deleteIfExists(dir.resolve(e.id() + ".json.gz"));
            }
        }
        return kept;
    }

    private static void writeIndex(Path dir, List<Entry> entries) throws IOException {
        var array = new JsonArray();
        for (var e : entries) {
            var o = new JsonObject();
            o.addProperty("id", e.id());
            o.addProperty("title", e.title());
            o.addProperty("when", e.when());
            o.addProperty("result", e.result());
            o.addProperty("starred", e.starred());
            o.addProperty("turns", e.turns());
            array.add(o);
        }
        // Replaces the whole index with the kept entries.
        Files.writeString(dir.resolve("index.json"), array.toString());
    }

    static byte[] gzip(String text) throws IOException {
        var out = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are read only after the try
        // block ends; read earlier, the output would be incomplete.
        try (var zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
