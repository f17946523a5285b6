/*
 * Checks PlaymatPictures loading pictures in the background from three sources. srv: keys are
 * requested from the server once, and the received bytes are kept on disk. A kept file loads with
 * no request and is shrunk if too large. url: keys are fetched over HTTP from a local server. get
 * returns null until a picture is ready and stays null for ones that fail, so tests poll with
 * until.
 */
package com.renbefen.mc.client.render;

import com.renbefen.mc.client.guide.GuideArt;
import com.renbefen.mc.net.PlaymatPayloads;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import static com.renbefen.host.ModHost.*;
import static com.renbefen.mc.client.ClientView.*;
import static org.junit.jupiter.api.Assertions.*;

class PlaymatPicturesTest {

    /**
     * Encodes a blank RGB image of the given size as PNG bytes.
     */
    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Polls every 10 ms and fails after five seconds.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    /** The picture behind the key, once its load has finished. */
    static GuideArt.Art ready(String key) throws InterruptedException {
        until(() -> PlaymatPictures.get(key) != null);
        return PlaymatPictures.get(key);
    }

    /** Where a picture is kept between runs: one file per key, named by the key's SHA-1. */
    static Path cached(String key) throws Exception {
        // The file name is the hex SHA-1 of the key's UTF-8 bytes plus ".img", under
        // renbefen/playmat_images in the game directory.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("renbefen/playmat_images").resolve(
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) + ".img");
    }

    @Test
    void aServerPictureIsAskedForOnceAndBecomesAKeptTexture() throws Exception {
        Minecraft mc = fresh();
        connect(PlaymatPayloads.Request.TYPE);
        int mark = mark();
        // The first get starts the request and returns null.
        assertNull(PlaymatPictures.get("srv:render_mat.png"));
        var asked = new PlaymatPayloads.Request("render_mat.png");
        // The request goes out in the background, so the test waits for it to appear among sent
        // packets.
        until(() -> sentSince(mark).contains(asked));
        assertNull(PlaymatPictures.get("srv:render_mat.png"));
        byte[] bytes = png(40, 30);
        HOST.deliver(new PlaymatPayloads.Data("render_mat.png", bytes));
        GuideArt.Art art = ready("srv:render_mat.png");
        assertEquals(List.of(40, 30), List.of(art.width(), art.height()));
        assertNotNull(mc.getTextureManager().getTexture(art.id()));
        // The kept file holds exactly the bytes the server sent.
        assertArrayEquals(bytes, Files.readAllBytes(cached("srv:render_mat.png")));
        // However many times get was called, only one request was sent.
        assertEquals(List.of(asked), sentSince(mark));
    }

    @Test
    void aKeptPictureLoadsWithoutAskingAndShrinksWhileJunkAndOfflineKeysStayBlank() throws Exception {
        fresh();
        int mark = mark();
        Path big = cached("srv:render_big.png");
        Files.createDirectories(big.getParent());
        Files.write(big, png(3000, 1500));
        // This test makes no connect call; the offline key stays blank and nothing is sent.
        assertNull(PlaymatPictures.get("srv:render_offline.png"));
        // Bytes that do not decode as a picture leave no kept file.
        HOST.deliver(new PlaymatPayloads.Data("render_junk.png", "not a picture".getBytes(StandardCharsets.UTF_8)));
        GuideArt.Art art = ready("srv:render_big.png");
        // A 3000 by 1500 picture loads as 2048 by 1024: the long side drops to 2048 and the short
        // side scales with it, 1500 * 2048 / 3000 = 1024.
        assertEquals(List.of(2048, 1024), List.of(art.width(), art.height()));
        assertEquals(List.of(), sentSince(mark));
        assertFalse(Files.exists(cached("srv:render_junk.png")));
    }

    @Test
    void aLinkedPictureIsFetchedOnceAndAMissingOneStaysBlank() throws Exception {
        fresh();
        AtomicInteger gone = new AtomicInteger();
        // Port 0 lets the system pick a free local port.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] picture = png(20, 10);
        server.createContext("/mat.png", x -> {
            x.sendResponseHeaders(200, picture.length);
            x.getResponseBody().write(picture);
            x.close();
        });
        // The missing picture answers 404 with no body and counts each request.
        server.createContext("/gone.png", x -> {
            gone.incrementAndGet();
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        try {
            String base = "url:http://localhost:" + server.getAddress().getPort();
            assertNull(PlaymatPictures.get(base + "/gone.png"));
            // ready is called twice on the same key, and both calls must return the 20 by 10
            // picture.
            assertEquals(List.of(20, 10), List.of(ready(base + "/mat.png").width(), ready(base + "/mat.png").height()));
            assertNull(PlaymatPictures.get(base + "/gone.png"));
            // A second get on the missing key does not fetch it again: the server saw one request.
            assertEquals(1, gone.get());
        } finally {
            // Stops the server at once, with no grace period.
            server.stop(0);
        }
    }
}
