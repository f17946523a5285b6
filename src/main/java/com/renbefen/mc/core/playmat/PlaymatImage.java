package com.renbefen.mc.core.playmat;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The picture keys a silk playmat stores: {@code srv:<file>} for a file in the server's playmat
 * folder, {@code url:<link>} for a web picture. Anything else on a mat is a card art id.
 */
public final class PlaymatImage {

    /** The picture formats the game can read, as file extensions. */
    public static final List<String> EXTENSIONS = List.of(".png", ".jpg", ".jpeg", ".gif", ".bmp");

    private static final String SERVER = "srv:", LINK = "url:";

    private PlaymatImage() {}

    /** A bare file name the folder may hold: no path, no hidden file, plain characters only. */
    public static boolean fileName(String name) {
        return name != null && name.length() <= 128 && name.matches("[A-Za-z0-9 _()+-][A-Za-z0-9 ._()+-]*")
                && !name.contains("..");
    }

    /** Whether the name ends with a picture extension, in any case. */
    public static boolean picture(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return EXTENSIONS.stream().anyMatch(n::endsWith);
    }

    /** The key to store for a web link: an http(s) address with a host; empty for anything else. */
    public static Optional<String> link(String url) {
        if (url == null || url.isBlank() || url.length() > 1024 || url.chars().anyMatch(Character::isWhitespace)) {
            return Optional.empty();
        }
        try {
            URI u = new URI(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if ((scheme.equals("http") || scheme.equals("https")) && u.getHost() != null) {
                return Optional.of(LINK + url);
            }
        } catch (Exception e) {
            // not an address
        }
        return Optional.empty();
    }

    /** The key as a player reads it: the file name or the link, without its prefix. */
    public static String shown(String key) {
        return isImage(key) ? key.substring(SERVER.length()) : key;
    }

    /** Whether the key names a picture (server file or link) rather than a card art id. */
    public static boolean isImage(String key) {
        return key != null && (key.startsWith(SERVER) || key.startsWith(LINK));
    }
}
