/*
 * Small working replacement of the web services this mod calls over HTTP, written from the mod's calls:
 * the deck site's API (a deck by its public id, a deck search), the precon deck files (their list and each
 * deck), the card API (printings by collection, by set, by set and number, by id, a card by exact name; as JSON or
 * as a redirect to the picture) with its image host (a blank placeholder picture of each known card and
 * token), and the code host's API and raw files (the head commit, its file tree, one file). Decks and
 * precons are read from a folder of files in the services' own forms; cards, tokens and the data version
 * from the engine stand-in's res folder (editions, card and token scripts); both at each request.
 */
package localweb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public final class LocalWeb {
    /** The code host's repository whose forge-gui/res the res folder is. */
    private static final String REPO = "Card-Forge/forge";
    /** Picture sizes of the image host, by version. */
    private static final Map<String, int[]> SIZES = Map.of("png", new int[]{745, 1040}, "large", new int[]{672, 936},
            "normal", new int[]{488, 680}, "small", new int[]{146, 204}, "art_crop", new int[]{626, 457},
            "border_crop", new int[]{480, 680});
    /** Words of a Forge type line that come before the dash. */
    private static final Set<String> TYPES = Set.of("Basic", "Legendary", "Snow", "World", "Ongoing", "Artifact",
            "Battle", "Creature", "Enchantment", "Instant", "Land", "Planeswalker", "Sorcery", "Tribal", "Kindred",
            "Conspiracy", "Dungeon", "Phenomenon", "Plane", "Scheme", "Vanguard");
    private static final Map<String, String> LAYOUTS = Map.of("DoubleFaced", "transform", "Modal", "modal_dfc",
            "Split", "split", "Adventure", "adventure", "Flip", "flip");
    private static final Map<Character, String> RARITIES = Map.of('C', "common", 'U', "uncommon", 'R', "rare",
            'M', "mythic", 'L', "common", 'S', "special");
    /** The colour of the mana each basic land type makes. */
    private static final Map<String, String> BASIC_TYPES = Map.of("Plains", "W", "Island", "U", "Swamp", "B",
            "Mountain", "R", "Forest", "G");

    private LocalWeb() {
    }

    private record Reply(int status, String type, byte[] body, String location) {
        static Reply json(JsonElement e) {
            return new Reply(200, "application/json", new Gson().toJson(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static final Reply NOT_FOUND = new Reply(404, "application/json",
            "{\"object\":\"error\",\"code\":\"not_found\"}".getBytes(StandardCharsets.UTF_8), null);

    /** Serves on this machine's loopback address at {@code port} (0: a free one); the server tells its port. */
    public static HttpServer start(int port, Path files, Path res) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", ex -> {
                try (ex) {
                    Reply r;
                    try {
                        r = answer(ex, files, res);
                    } catch (IOException | RuntimeException e) {
                        r = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), null);
                    }
                    ex.getResponseHeaders().set("Content-Type", r.type());
                    if (r.location() != null) ex.getResponseHeaders().set("Location", r.location());
                    ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
                    ex.getResponseBody().write(r.body());
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread t = new Thread(task, "localweb");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread, its dispatcher thread is a daemon too: the server never holds the JVM open.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply answer(HttpExchange ex, Path files, Path res) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Matcher m;
        // The deck site.
        if ((m = match("/v2/decks/all/([A-Za-z0-9_-]+)", path)) != null)
            return file(files.resolve("decks/" + m.group(1) + ".json"));
        if (path.equals("/v2/decks/search")) return search(files.resolve("decks"), q);
        // The precon files.
        if (path.equals("/api/v5/DeckList.json")) return deckList(files.resolve("precons"));
        if ((m = match("/api/v5/decks/([A-Za-z0-9_-]+)\\.json", path)) != null)
            return file(files.resolve("precons/" + m.group(1) + ".json"));
        // The card API and its image host.
        if (path.equals("/cards/collection") && ex.getRequestMethod().equals("POST")) {
            JsonObject body = JsonParser.parseString(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            List<JsonObject> cards = printings(res);
            JsonArray data = new JsonArray(), missing = new JsonArray();
            for (JsonElement id : body.getAsJsonArray("identifiers")) {
                Map<String, String> want = new HashMap<>();
                id.getAsJsonObject().entrySet().forEach(e -> want.put(e.getKey(), e.getValue().getAsString()));
                cards.stream().filter(c -> is(c, want)).findFirst().ifPresentOrElse(data::add, () -> missing.add(id));
            }
            JsonObject out = new JsonObject();
            out.addProperty("object", "list");
            out.add("not_found", missing);
            out.add("data", data);
            return Reply.json(out);
        }
        if (path.equals("/cards/search")) {
            // A search by set ("set:dom"): the set's card printings, as one page.
            String set = q.getOrDefault("q", "").replaceFirst("^set:", "");
            JsonArray data = new JsonArray();
            printings(res).stream().filter(c -> is(c, Map.of("set", set)) && !str(c, "layout").equals("token")).forEach(data::add);
            if (data.isEmpty()) return NOT_FOUND;
            JsonObject out = new JsonObject();
            out.addProperty("object", "list");
            out.addProperty("has_more", false);
            out.add("data", data);
            return Reply.json(out);
        }
        if (path.equals("/cards/named")) return card(res, q, Map.of("name", q.getOrDefault("exact", "")));
        if ((m = match("/cards/([^/]+)/([^/]+)", path)) != null)
            return card(res, q, Map.of("set", m.group(1), "collector_number", m.group(2)));
        if ((m = match("/cards/([^/]+)", path)) != null) return card(res, q, Map.of("id", m.group(1)));
        if ((m = match("/(\\w+)/(?:front|back)/\\w/\\w/([0-9a-f-]{36})\\.(png|jpg)", path)) != null && SIZES.containsKey(m.group(1))) {
            String id = m.group(2);
            if (printings(res).stream().noneMatch(c -> is(c, Map.of("id", id)))) return NOT_FOUND;
            int[] size = SIZES.get(m.group(1));
            BufferedImage blank = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = blank.createGraphics();
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(0, 0, size[0], size[1]);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(blank, m.group(3).equals("png") ? "png" : "jpg", bytes);
            return new Reply(200, m.group(3).equals("png") ? "image/png" : "image/jpeg", bytes.toByteArray(), null);
        }
        // The code host's raw files: the folder holds one version, each file as it is now.
        if ((m = match("/" + REPO + "/[0-9a-f]{40}/forge-gui/res/(.+)", path)) != null
                && res.resolve(m.group(1)).normalize().startsWith(res.normalize())) {
            Path f = res.resolve(m.group(1));
            return Files.isRegularFile(f) ? new Reply(200, "text/plain", Files.readAllBytes(f), null) : NOT_FOUND;
        }
        // The code host's API: the head commit is the version of the res folder's files.
        if (!path.startsWith("/repos/" + REPO + "/")) return NOT_FOUND;
        Map<String, String> tree = tree(res);
        String head = sha1(String.join("\n", tree.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()).toList())
                .getBytes(StandardCharsets.UTF_8));
        if (path.equals("/repos/" + REPO + "/commits/master")) {
            JsonObject out = new JsonObject();
            out.addProperty("sha", head);
            return Reply.json(out);
        }
        if (path.equals("/repos/" + REPO + "/git/trees/" + head)) {
            JsonArray list = new JsonArray();
            tree.forEach((p, sha) -> {
                JsonObject o = new JsonObject();
                o.addProperty("path", p);
                o.addProperty("type", "blob");
                o.addProperty("sha", sha);
                list.add(o);
            });
            JsonObject out = new JsonObject();
            out.addProperty("sha", head);
            out.add("tree", list);
            out.addProperty("truncated", false);
            return Reply.json(out);
        }
        return NOT_FOUND;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Reply file(Path f) throws IOException {
        return Files.isRegularFile(f) ? new Reply(200, "application/json", Files.readAllBytes(f), null) : NOT_FOUND;
    }

    /** The JSON files of a folder, by name without ".json". */
    private static Map<String, JsonObject> jsons(Path dir) throws IOException {
        Map<String, JsonObject> out = new TreeMap<>();
        try (Stream<Path> list = Files.list(dir)) {
            for (Path f : list.filter(p -> p.toString().endsWith(".json")).toList())
                out.put(f.getFileName().toString().replaceFirst("\\.json$", ""),
                        JsonParser.parseString(Files.readString(f)).getAsJsonObject());
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** The decks of the asked format and brackets, in the asked order, one page of them. */
    private static Reply search(Path decks, Map<String, String> q) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject d : jsons(decks).values()) {
            int bracket = d.has("bracket") ? d.get("bracket").getAsInt() : 0;
            if (q.containsKey("fmt") && !q.get("fmt").equalsIgnoreCase(str(d, "format"))
                    || bracket < Integer.parseInt(q.getOrDefault("minBracket", "0"))
                    || bracket > Integer.parseInt(q.getOrDefault("maxBracket", "5"))) continue;
            JsonObject summary = new JsonObject();
            for (String k : List.of("publicId", "name", "format", "bracket", "lastUpdatedAtUtc"))
                if (d.has(k)) summary.add(k, d.get(k));
            found.add(summary);
        }
        String key = "updated".equals(q.get("sortType")) ? "lastUpdatedAtUtc" : "name";
        Comparator<JsonObject> order = Comparator.comparing(d -> str(d, key));
        found.sort("Descending".equals(q.get("sortDirection")) ? order.reversed() : order);
        int page = Integer.parseInt(q.getOrDefault("pageNumber", "1")), size = Integer.parseInt(q.getOrDefault("pageSize", "50"));
        JsonArray data = new JsonArray();
        found.stream().skip((long) (page - 1) * size).limit(size).forEach(data::add);
        JsonObject out = new JsonObject();
        out.addProperty("pageNumber", page);
        out.addProperty("pageSize", size);
        out.addProperty("totalResults", found.size());
        out.addProperty("totalPages", (found.size() + size - 1) / size);
        out.add("data", data);
        return Reply.json(out);
    }

    /** The list of precon files: each one's file name, code, name, type and release date. */
    private static Reply deckList(Path precons) throws IOException {
        JsonArray data = new JsonArray();
        for (var f : jsons(precons).entrySet()) {
            JsonObject deck = f.getValue().getAsJsonObject("data"), entry = new JsonObject();
            entry.addProperty("fileName", f.getKey());
            for (String k : List.of("code", "name", "releaseDate", "type")) entry.add(k, deck.get(k));
            data.add(entry);
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return Reply.json(out);
    }

    /** The newest printing that is what was asked for: as JSON, or with format=image a redirect to its picture. */
    private static Reply card(Path res, Map<String, String> q, Map<String, String> want) throws IOException {
        JsonObject c = printings(res).stream().filter(p -> is(p, want)).findFirst().orElse(null);
        if (c == null || "back".equals(q.get("face")) && !c.has("card_faces")) return NOT_FOUND;
        if (!"image".equals(q.get("format"))) return Reply.json(c);
        String version = q.getOrDefault("version", "large"), id = c.get("id").getAsString();
        return new Reply(302, "text/plain", new byte[0], "/" + version + "/" + q.getOrDefault("face", "front") + "/"
                + id.charAt(0) + "/" + id.charAt(1) + "/" + id + (version.equals("png") ? ".png" : ".jpg"));
    }

    /** Whether a printing has each asked field (a name also matches one of its faces), case aside. */
    private static boolean is(JsonObject card, Map<String, String> want) {
        for (var w : want.entrySet()) {
            boolean face = w.getKey().equals("name") && card.has("card_faces") && card.getAsJsonArray("card_faces").asList()
                    .stream().anyMatch(f -> str(f.getAsJsonObject(), "name").equalsIgnoreCase(w.getValue()));
            if (!face && !str(card, w.getKey()).equalsIgnoreCase(w.getValue())) return false;
        }
        return true;
    }

    /** Every card and token printing the res folder's editions list, newest set first. */
    private static List<JsonObject> printings(Path res) throws IOException {
        Map<String, List<String>> scripts = new HashMap<>();
        for (Path f : texts(res.resolve("cardsfolder"))) {
            List<String> lines = Files.readAllLines(f).stream().map(String::strip).toList();
            List<String> names = lines.stream().filter(l -> l.startsWith("Name:")).map(l -> l.substring(5)).toList();
            scripts.put(String.join(" // ", names).toLowerCase(), lines);
            names.forEach(n -> scripts.putIfAbsent(n.toLowerCase(), lines));
        }
        List<Map<String, List<String>>> editions = new ArrayList<>();
        for (Path f : texts(res.resolve("editions"))) {
            Map<String, List<String>> sections = new HashMap<>(Map.of("[metadata]", new ArrayList<>()));
            List<String> current = new ArrayList<>();
            for (String line : Files.readAllLines(f)) {
                line = line.strip();
                if (line.startsWith("[") && line.endsWith("]")) sections.put(line.toLowerCase(), current = new ArrayList<>());
                else if (!line.isEmpty()) current.add(line);
            }
            sections.get("[metadata]").replaceAll(l -> l.replaceFirst("\\s*=\\s*", "="));
            editions.add(sections);
        }
        editions.sort(Comparator.comparing((Map<String, List<String>> e) -> meta(e, "Date", "")).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (Map<String, List<String>> e : editions) {
            String code = meta(e, "ScryfallCode", meta(e, "Code", "")).toLowerCase();
            for (String line : e.getOrDefault("[cards]", List.of())) {
                String[] entry = entry(line);
                if (entry != null) out.add(card(code, entry, scripts.getOrDefault(entry[2].toLowerCase(), List.of()), false));
            }
            for (String line : e.getOrDefault("[tokens]", List.of())) {
                String[] entry = entry(line);
                Path script = res.resolve("tokenscripts/" + (entry == null ? "" : entry[2]) + ".txt");
                if (entry != null && !meta(e, "TokensCode", "").isEmpty() && Files.isRegularFile(script))
                    out.add(card(meta(e, "TokensCode", "").toLowerCase(), entry,
                            Files.readAllLines(script).stream().map(String::strip).toList(), true));
            }
        }
        return out;
    }

    /** The .txt files under a folder, none when it is missing. */
    private static List<Path> texts(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(p -> p.toString().endsWith(".txt")).sorted().toList();
        }
    }

    private static String meta(Map<String, List<String>> edition, String key, String otherwise) {
        return edition.get("[metadata]").stream().filter(l -> l.startsWith(key + "=")).map(l -> l.substring(key.length() + 1))
                .findFirst().orElse(otherwise);
    }

    /** An edition line "number [rarity letter] name [@artist]" as {number, rarity, name}; null without a number. */
    private static String[] entry(String line) {
        String[] words = line.replaceFirst("\\s+@.*$", "").split("\\s+", 2);
        if (words.length < 2 || words[0].chars().noneMatch(Character::isDigit)) return null;
        boolean rarity = words[1].length() > 2 && words[1].charAt(1) == ' ' && RARITIES.containsKey(words[1].charAt(0));
        return new String[]{words[0], rarity ? RARITIES.get(words[1].charAt(0)) : "common", rarity ? words[1].substring(2) : words[1]};
    }

    /** A printing as the card API shows it, its facts read from the card or token script. */
    private static JsonObject card(String set, String[] entry, List<String> script, boolean token) {
        JsonArray faces = new JsonArray(), keywords = new JsonArray();
        List<String> face = new ArrayList<>();
        StringBuilder identity = new StringBuilder();
        for (String line : Stream.concat(script.stream(), Stream.of("ALTERNATE")).toList()) {
            if (line.startsWith("K:")) keywords.add(line.substring(2).split(":")[0]);
            if (!line.equals("ALTERNATE")) {
                face.add(line);
                continue;
            }
            JsonObject f = new JsonObject();
            String colours = "";
            for (String l : face) {
                int colon = l.indexOf(':');
                String k = colon < 0 ? "" : l.substring(0, colon), v = l.substring(colon + 1);
                if (k.equals("Name")) f.addProperty("name", token ? v.replaceFirst(" Token$", "") : v);
                if (k.equals("Types")) f.addProperty("type_line", typeLine(v, token));
                if (k.equals("PT")) {
                    f.addProperty("power", v.split("/")[0]);
                    f.addProperty("toughness", v.split("/", 2)[1]);
                }
                if (k.equals("ManaCost") && colours.isEmpty() || k.equals("Colors")) colours = k.equals("Colors")
                        ? v.replace("white", "W").replace("blue", "U").replace("black", "B").replace("red", "R")
                                .replace("green", "G") : v;
                // The colour identity also counts the mana of a basic land type and the mana symbols of
                // the abilities ("A:AB$ Mana | Cost$ T | Produced$ Combo W B G").
                if (k.equals("Types") || k.equals("A")) for (String w : v.split("[^A-Za-z]+"))
                    identity.append(k.equals("A") ? (w.matches("[WUBRG]") ? w : "") : BASIC_TYPES.getOrDefault(w, ""));
            }
            f.add("colors", wubrg(colours));
            identity.append(colours);
            faces.add(f);
            face.clear();
        }
        JsonObject card = faces.size() == 1 ? faces.get(0).getAsJsonObject() : new JsonObject();
        if (faces.size() > 1) {
            for (String k : List.of("name", "type_line"))
                card.addProperty(k, String.join(" // ", faces.asList().stream().map(f -> str(f.getAsJsonObject(), k)).toList()));
            card.add("card_faces", faces);
        }
        if (!card.has("name")) card.addProperty("name", entry[2]);
        String mode = script.stream().filter(l -> l.startsWith("AlternateMode:")).map(l -> l.substring(14)).findFirst().orElse("");
        card.addProperty("object", "card");
        card.addProperty("id", id(set + "/" + entry[0] + "/" + str(card, "name")));
        card.addProperty("set", set);
        card.addProperty("collector_number", entry[0]);
        card.addProperty("rarity", token ? "common" : entry[1]);
        card.addProperty("layout", token ? "token" : LAYOUTS.getOrDefault(mode, "normal"));
        card.add("keywords", keywords);
        card.add("color_identity", wubrg(identity));
        return card;
    }

    /** The colours W, U, B, R and G that a text holds, in that order. */
    private static JsonArray wubrg(CharSequence text) {
        JsonArray out = new JsonArray();
        for (char c : "WUBRG".toCharArray()) if (text.toString().indexOf(c) >= 0) out.add(String.valueOf(c));
        return out;
    }

    /** "Legendary Creature Elf Druid" as "Legendary Creature — Elf Druid"; a token's starts with "Token". */
    private static String typeLine(String types, boolean token) {
        List<String> head = new ArrayList<>(), sub = new ArrayList<>();
        for (String w : types.split("\\s+")) (sub.isEmpty() && TYPES.contains(w) ? head : sub).add(w);
        return (token ? "Token " : "") + String.join(" ", head) + (sub.isEmpty() ? "" : " — " + String.join(" ", sub));
    }

    /** A printing's id: the same for the same printing on every request, in the form of a random (version 4) UUID. */
    private static String id(String printing) {
        UUID u = UUID.nameUUIDFromBytes(printing.getBytes(StandardCharsets.UTF_8));
        return new UUID(u.getMostSignificantBits() & ~0xF000L | 0x4000L, u.getLeastSignificantBits()).toString();
    }

    /** Every file of the res folder as the repository lists it, with its blob id. */
    private static Map<String, String> tree(Path res) throws IOException {
        Map<String, String> out = new TreeMap<>();
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                byte[] data = Files.readAllBytes(f);
                byte[] head = ("blob " + data.length + "\0").getBytes(StandardCharsets.US_ASCII);
                byte[] blob = new byte[head.length + data.length];
                System.arraycopy(head, 0, blob, 0, head.length);
                System.arraycopy(data, 0, blob, head.length, data.length);
                out.put("forge-gui/res/" + res.relativize(f).toString().replace('\\', '/'), sha1(blob));
            }
        }
        return out;
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
