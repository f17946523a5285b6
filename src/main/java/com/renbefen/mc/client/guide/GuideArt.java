/*
 * Turns keys of the form art:set/collector into registered textures without blocking the caller.
 * get answers from READY at once and, the first time a well-formed key is seen, queues load on one
 * daemon thread. load reads the image from a disk cache under the game directory or fetches the
 * art crop from Scryfall, makes it opaque, then hands registration and the READY entry back to the
 * client thread, so callers see null until a later call.
 */
package com.renbefen.mc.client.guide;

import com.mojang.blaze3d.platform.NativeImage;
import com.renbefen.mc.RenbefenMod;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Card art for the guide book, fetched once per key from Scryfall and cached under the game
 * directory, then registered as a dynamic texture. Entries reference art as
 * {@code art:set/collector}; until the art is loaded (or if loading fails) pages show text only.
 */
public final class GuideArt {
    private GuideArt() {}

    public record Art(Identifier id, int width, int height) {}

    /**
     * Set code of 2 to 8 lowercase letters or digits; collector number of 1 to 12 characters with
     * no slash, whitespace or pipe, so neither part adds a path segment to the request.
     */
    private static final Pattern KEY = Pattern.compile("art:([a-z0-9]{2,8})/([^/\\s|]{1,12})");
    /**
     * READY is written only by tasks on the client thread; ASKED keeps every key ever requested,
     * so a key that failed, or never matched KEY, is not tried again this session.
     */
    private static final Map<String, Art> READY = new ConcurrentHashMap<>();
    private static final Set<String> ASKED = ConcurrentHashMap.newKeySet();
    /**
     * A single worker runs every load in turn, which keeps the lastFetch spacing consistent
     * without locking; as a daemon it never holds the game open.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "renbefen-guide-art");
        t.setDaemon(true);
        return t;
    });
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10)).build();
    private static long lastFetch;

    /** The texture for {@code art:set/collector}, or null — kicking off the one-time fetch. */
    public static @Nullable Art get(String key) {
        Art ready = READY.get(key);
        // ASKED.add returns false for a key already requested, so only the first caller for a key
        // goes on to parse and queue it.
        if (ready != null || !ASKED.add(key)) return ready;
        Matcher m = KEY.matcher(key);
        if (!m.matches()) return null;
        String set = m.group(1), number = m.group(2);
        IO.execute(() -> load(key, set, number));
        return null;
    }

    private static void load(String key, String set, String number) {
        try {
            // Example: set abc and number 7a* give abc_7a_; the same name serves as the cache file
            // name and the texture path.
            String safe = (set + "_" + number).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
            Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("renbefen").resolve("guide_art");
            Path file = dir.resolve(safe + ".jpg");
            byte[] bytes;
            if (Files.isRegularFile(file)) {
                bytes = Files.readAllBytes(file);
            } else {
                // At most one request per 100ms.
                long wait = 100 - (System.currentTimeMillis() - lastFetch);
                if (wait > 0) Thread.sleep(wait);
                lastFetch = System.currentTimeMillis();
                URI uri = URI.create(System.getProperty("renbefen.scryfallApi", "https://api.scryfall.com") + "/cards/" + set + "/"
                        + URLEncoder.encode(number, StandardCharsets.UTF_8) + "?format=image&version=art_crop");
                HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20))
                        .header("User-Agent", "Shandalaresque/renbefen")
                        .header("Accept", "image/*").GET().build();
                HttpResponse<byte[]> res = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
                if (res.statusCode() != 200) {
                    RenbefenMod.LOGGER.debug("Guide art {}: HTTP {}", key, res.statusCode());
                    return;                                      // stays text; no retry
                }
                bytes = res.body();
                // Only a 200 response reaches the disk cache, so later sessions read this key from
                // the file instead of the network.
                Files.createDirectories(dir);
                Files.write(file, bytes);
            }
            // Copy into a NativeImage, forcing every pixel opaque.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO.read gives null when no reader recognises the bytes; the key then stays text
            // and, being in ASKED, is not retried.
            if (img == null) return;
            NativeImage image = new NativeImage(img.getWidth(), img.getHeight(), false);
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++)
                    image.setPixel(x, y, 0xFF000000 | img.getRGB(x, y));
            Identifier id = Identifier.fromNamespaceAndPath("renbefen", "guide_art/" + safe);
            // Registration runs on the client thread and READY is filled in the same task after
            // it, so get never returns an id before its texture is registered.
            Minecraft.getInstance().execute(() -> {
                Minecraft.getInstance().getTextureManager()
                        .register(id, new DynamicTexture(() -> "guide art " + key, image));
                READY.put(key, new Art(id, image.getWidth(), image.getHeight()));
            });
        } catch (Exception e) {                                  // offline, blocked, malformed: keep the text
            RenbefenMod.LOGGER.debug("Guide art {} didn't load: {}", key, e.toString());
        }
    }
}
