/*
 * Serves playmat pictures from a folder under the server directory. find turns a player-supplied
 * name into a real file in that folder by comparing it against the folder's own listing, and list
 * shows what is available. bytes reads and caches a file of up to MAX_FILE bytes. set writes a
 * cleared value, a link, or a "srv:" file reference onto the held silk playmat's design. folder
 * creates the directory on demand, so the other methods call it first.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.core.playmat.PlaymatImage;
import com.renbefen.mc.item.PlaymatDesign;
import com.renbefen.mc.registry.ModDataComponents;
import com.renbefen.mc.registry.ModItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Playmat pictures on disk, read by the server.
 * <p>
 * The folder is {@code <server>/renbefen/playmats/}. A reference names a file inside it, with or
 * without its picture extension, and is only ever matched against the folder's own listing.
 */
public final class PlaymatImages {
    /** The largest playmat picture, in bytes, the server will read or accept. */
    public static final int MAX_FILE = 1_000_000;

    private PlaymatImages() {}

    /** Bytes already read, kept for the rest of the run. */
    private static final Map<Path, byte[]> SENT = new ConcurrentHashMap<>();

    /** The playmat folder, created if it is missing. */
    public static Path folder(MinecraftServer server) {
        Path dir = server.getServerDirectory().resolve("renbefen").resolve("playmats");
        try {
            // A failure is logged and the path is still returned; a later listing then fails, and
            // callers fall back to empty results.
            Files.createDirectories(dir);
        } catch (Exception e) {
            RenbefenMod.LOGGER.warn("Couldn't make the playmat folder {}: {}", dir, e.toString());
        }
        return dir;
    }

    /**
     * The file a {@link PlaymatImage#fileName} names, or nothing. Matching is against the listing
     * of the folder and never against a joined path string.
     */
    public static Optional<Path> find(MinecraftServer server, String name) {
        // A name that PlaymatImage.fileName rejects gets nothing, before the disk is touched.
        if (!PlaymatImage.fileName(name)) {
            return Optional.empty();
        }
        // Normalized so the parent check below compares like with like.
        Path dir = folder(server).toAbsolutePath().normalize();
        List<String> tries = new ArrayList<>();
        if (PlaymatImage.picture(name)) {
            tries.add(name); // the written suffix first, so "mat.PNG" is the file you dropped
        }
        // Each extension is appended even to a name that already has one, so "mat" tries "mat"
        // plus each extension in EXTENSIONS order.
        for (String ext : PlaymatImage.EXTENSIONS) {
            tries.add(name + ext);
        }
        try (Stream<Path> files = Files.list(dir)) {
            // materialise the listing once - the stream closes with this block
            List<Path> all = files.filter(Files::isRegularFile).toList();
            // The outer loop runs over tries, so an earlier try wins whatever order the listing
            // has.
            for (String t : tries) {
                for (Path f : all) {
                    // Equal basenames, and a result that is still a child of the folder.
                    if (f.getFileName().toString().equalsIgnoreCase(t)
                            && f.toAbsolutePath().normalize().getParent().equals(dir)) {
                        return Optional.of(f);
                    }
                }
            }
        } catch (Exception e) {
            // Any error while listing reads as "not found".
            return Optional.empty();
        }
        return Optional.empty();
    }

    /** The picture file names present in the folder, sorted. */
    public static List<String> list(MinecraftServer server) {
        try (Stream<Path> files = Files.list(folder(server))) {
            // String order is case-sensitive, so upper-case names sort before lower-case ones.
            return files.filter(Files::isRegularFile)
                    .map(f -> f.getFileName().toString())
                    .filter(PlaymatImage::picture)
                    .sorted()
                    .toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /** The bytes of a playmat image, read once and cached - or empty if it is missing or too big. */
    public static byte[] bytes(MinecraftServer server, String file) {
        Optional<Path> f = find(server, file);
        if (f.isEmpty()) {
            // A fresh, uncached empty array comes back when no file matches.
            return new byte[0];
        }
        return SENT.computeIfAbsent(
                f.get(),
                path -> {
                    try {
                        // An oversized or unreadable file caches an empty array too, so later
                        // calls for that path return empty without reading.
                        return Files.size(path) > MAX_FILE ? new byte[0] : Files.readAllBytes(path);
                    } catch (Exception e) {
                        return new byte[0];
                    }
                });
    }

    /**
     * Sets the image on the silk playmat the player holds: {@code clear}, a link, or a file name in
     * the playmat folder. A bad source is refused with a line of chat and the item is left unchanged.
     *
     * @return A chat line on refusal, or empty on success.
     */
    public static Optional<Component> set(ServerPlayer p, String input) {
        // The main hand is checked first, so with a mat in each hand the main-hand one is changed.
        InteractionHand hand =
                p.getMainHandItem().is(ModItems.SILK_PLAYMAT.get()) ? InteractionHand.MAIN_HAND
                        : p.getOffhandItem().is(ModItems.SILK_PLAYMAT.get()) ? InteractionHand.OFF_HAND : null;
        if (hand == null) {
            return Optional.of(Component.translatable("renbefen.playmat.not_holding"));
        }
        ItemStack mat = p.getItemInHand(hand);
        PlaymatDesign was =
                mat.getOrDefault(
                        ModDataComponents.PLAYMAT.get(),
                        new PlaymatDesign("", "", false, ""));
        String s = input.strip();
        String image;
        // "clear" in any case stores an empty image, which Playmats.lay then replaces with the
        // design's art.
        if (s.equalsIgnoreCase("clear")) {
            image = "";
        } else if (PlaymatImage.link(s).isPresent()) {
            // The value the link helper returns is stored, not the raw input.
            image = PlaymatImage.link(s).get();
        } else {
            Optional<Path> f = find(p.level().getServer(), s);
            if (f.isEmpty()) {
                return Optional.of(Component.translatable(
                        "renbefen.playmat.bad_source", s, folderShown(p.level().getServer())));
            }
            // Refuse pictures larger than the server will read.
            try {
                // The same limit that bytes applies, so a file accepted here can also be read
                // later.
                if (Files.size(f.get()) > MAX_FILE) {
                    return Optional.of(Component.translatable(
                            "renbefen.playmat.too_big", f.get().getFileName().toString()));
                }
            } catch (Exception e) {
                return Optional.of(Component.translatable(
                        "renbefen.playmat.bad_source", s, folderShown(p.level().getServer())));
            }
            // Stores the file name as found on disk with a srv: prefix, not as the player typed
            // it.
            image = "srv:" + f.get().getFileName().toString();
        }
        // Only the image changes; art, card and foil are copied over from the old design.
        mat.set(
                ModDataComponents.PLAYMAT.get(),
                new PlaymatDesign(was.art(), was.card(), was.foil(), image));
        p.sendSystemMessage(
                image.isEmpty()
                        ? Component.translatable("renbefen.playmat.image_cleared")
                        : Component.translatable("renbefen.playmat.image_set", PlaymatImage.shown(image)));
        // Success confirms in chat here and returns empty; refusals are returned for the caller to
        // show.
        return Optional.empty();
    }

    /** The folder's absolute path as shown to a player, for a refusal they can act on. */
    static String folderShown(MinecraftServer server) {
        return folder(server).toAbsolutePath().normalize().toString();
    }
}
