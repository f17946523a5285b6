/*
 * Turns image keys into drawable textures: a key is either "srv:" plus a file name the server
 * holds, or a web link behind a "url:" prefix. get looks in READY and, the first time a key is
 * missed, queues load on the single IO thread. load tries the disk cache, then either asks the
 * server, whose reply arrives through the handler registered in init, or downloads the link. Every
 * path ends in make, which decodes, optionally caches, shrinks and fills a NativeImage off the
 * game thread, then registers the texture and fills READY on the game thread. ASKED allows one
 * attempt per key per run, so a key that fails to load stays blank until restart.
 */
package com.renbefen.mc.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.client.guide.GuideArt;
import com.renbefen.mc.core.playmat.PlaymatImage;
import com.renbefen.mc.net.PlaymatPayloads;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Serves tables the pictures that live OUTSIDE the game: a link on the table itself, or a file the server keeps and
 * sends to a client that asks for it. Either way the picture becomes an ordinary in-game texture, kept on this
 * computer between runs, so it costs nothing to draw after the first time.
 *
 * <p>Reading pixels and fetching files happen off the game thread; uploading to the GPU and touching the texture
 * manager happen back on it. A download larger than {@link #MAX_DOWNLOAD} bytes is simply not shown.
 */
public final class PlaymatPictures {
    /** Largest download accepted, in bytes. */
    static final int MAX_DOWNLOAD = 8 * 1024 * 1024;
    /** Anything larger is scaled down to keep GPU memory sane. */
    static final int MAX_SIDE = 2048;

    /** Pictures that are ready to draw. Filled only on the game thread. */
    private static final Map<String, GuideArt.Art> READY = new ConcurrentHashMap<>();
    /** Keys already asked for, so each one is loaded at most once per run. */
    private static final Set<String> ASKED = ConcurrentHashMap.newKeySet();

    /** Reading files, downloading, decoding, and asking the server. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        // A single worker means loads run one after another in queue order, and being a daemon it
        // never keeps the game from exiting.
        Thread t = new Thread(r, "renbefen-playmat-images");
        t.setDaemon(true);
        return t;
    });
    /**
     * One shared client: it follows redirects except from HTTPS to HTTP (the NORMAL policy), and
     * it gives up connecting after 10 seconds.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private PlaymatPictures() {
    }

    public static void init(IEventBus modBus) {
        // A server reply becomes a "srv:" key, the same form load asks under, so the result lands
        // in READY under the key get is polled with; an empty body is ignored.
        modBus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(PlaymatPayloads.Data.TYPE, (d, ctx) -> {
                    String key = "srv:" + d.file();
                    if (d.bytes().length > 0) {
                        // Decoding moves onto the IO thread, and keep=true writes the bytes to the
                        // cache so later runs read them from disk instead of asking again.
                        IO.execute(() -> make(key, d.bytes(), true));
                    }
                }));
    }

    /** The picture behind an image key, ready to draw, or {@code null} while its first copy is still coming. */
    public static GuideArt.@Nullable Art get(String key) {
        GuideArt.Art art = READY.get(key);
        // ASKED.add is true only for the first caller, so repeated frames queue a single load;
        // later misses return null until make's game-thread task fills READY.
        if (art == null && ASKED.add(key)) {
            IO.execute(() -> load(key));
            return null;
        }
        return art;
    }

    private static void load(String key) {
        try {
            // Both kinds of key check the cache first, and keep=false avoids rewriting the file
            // that was just read.
            Path file = cache(key);
            if (Files.isRegularFile(file)) {
                make(key, Files.readAllBytes(file), false);
                return;
            }
            if (key.startsWith("srv:")) {
                // A file the server keeps: ask for it by name.
                String name = key.substring("srv:".length());
                // The send happens on the game thread and is skipped when there is no connection;
                // the key stays in ASKED either way, so it is not requested again this run.
                Minecraft.getInstance().execute(() -> {
                    if (Minecraft.getInstance().getConnection() != null) {
                        ClientPacketDistributor.sendToServer(new PlaymatPayloads.Request(name));
                    }
                });
                return;
            }
            // A web link: skipped unless PlaymatImage accepts it.
            if (PlaymatImage.link(key.substring("url:".length())).isEmpty()) {
                return;
            }
            // Any key not starting with "srv:" is treated as having a four-character "url:"
            // prefix, which is cut off both for the check above and for the URI.
            HttpRequest req = HttpRequest.newBuilder(URI.create(key.substring("url:".length())))
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", "Shandalaresque-playmat")
                    .header("Accept", "image/*")
                    .GET().build();
            HttpResponse<InputStream> res = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = res.body()) {
                // try-with-resources closes the body even on a rejected status, and only exactly
                // 200 is accepted, so other 2xx codes show nothing too.
                if (res.statusCode() != 200) {
                    RenbefenMod.LOGGER.debug("Playmat image {}: HTTP {}", key, res.statusCode());
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                // read returns -1 at end of stream, and the > 0 test also stops on a zero-length
                // read.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // The size is checked after each chunk, so at most MAX_DOWNLOAD plus one
                    // 16384-byte buffer is held; for example, a 9 MB body stops here past 8388608
                    // bytes and is never cached.
                    if (out.size() > MAX_DOWNLOAD) {
                        RenbefenMod.LOGGER.info("Playmat image {} is over {} MB: not shown", key, MAX_DOWNLOAD / (1024 * 1024));
                        return;
                    }
                }
                make(key, out.toByteArray(), true);
            }
        } catch (Exception e) {
            RenbefenMod.LOGGER.debug("Playmat image {} didn't load: {}", key, e.toString());
        }
    }

    /** Remember the bytes for next time, decode them, and hand them to the game thread to become a texture. */
    private static void make(String key, byte[] bytes, boolean keep) {
        try {
            // ImageIO.read returns null when no installed reader recognises the bytes, which is
            // why null is tested rather than caught.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) {
                RenbefenMod.LOGGER.info("Playmat image {} isn't a picture the game can read (PNG, JPEG, GIF or BMP)", key);
                return;
            }
            // The cache is written only after decoding succeeds, so unreadable bytes never reach
            // disk.
            if (keep) {
                Path file = cache(key);
                Files.createDirectories(file.getParent());
                Files.write(file, bytes);
            }
            int w = img.getWidth();
            int h = img.getHeight();
            // This only ever shrinks. A 4096x1024 picture gives scale 0.5 and a 2048x512 texture,
            // while a 1000x600 one gives min(1, 2.048) = 1 and stays as it is; each side is kept
            // at least 1 pixel.
            double scale = Math.min(1, (double) MAX_SIDE / Math.max(w, h));
            int tw = Math.max(1, (int) Math.round(w * scale));
            int th = Math.max(1, (int) Math.round(h * scale));
            BufferedImage src = img;
            if (scale < 1) {
                src = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = src.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, tw, th, null);
                g.dispose();
            }
            NativeImage image = new NativeImage(tw, th, false);
            for (int y = 0; y < th; y++) {
                for (int x = 0; x < tw; x++) {
                    // A table texture is an opaque thing: anything see-through in it shows THROUGH the table.
                    // Flatten it onto black.
                    image.setPixel(x, y, 0xFF000000 | src.getRGB(x, y));
                }
            }
            // The texture id uses the same digest as the cache file, so each key maps to one id
            // and one file.
            Identifier id = Identifier.fromNamespaceAndPath("renbefen", "playmat_image/" + digest(key));
            // Registration and the READY write run together on the game thread, so get only ever
            // returns art whose texture is already registered.
            Minecraft.getInstance().execute(() -> {
                Minecraft.getInstance().getTextureManager()
                        .register(id, new DynamicTexture(() -> "playmat image " + key, image));
                READY.put(key, new GuideArt.Art(id, tw, th));
            });
        } catch (Exception e) {
            RenbefenMod.LOGGER.debug("Playmat image {} didn't load: {}", key, e.toString());
        }
    }

    /**
     * The cache sits under the game directory in renbefen/playmat_images, with one .img file per
     * key whatever the picture format.
     */
    private static Path cache(String key) {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("renbefen").resolve("playmat_images").resolve(digest(key) + ".img");
    }

    /** Keys can be anything at all (spaces, long paths, links): hash them for the file name. */
    private static String digest(String key) {
        // SHA-1 gives a fixed 40-hex-character name for any key; the hashCode fallback is shorter
        // and can collide between keys.
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return Integer.toHexString(key.hashCode());
        }
    }
}
