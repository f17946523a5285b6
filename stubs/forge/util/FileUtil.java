/* Plain stand-in for the Forge MTG engine's FileUtil: only the members this mod calls. */
package forge.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class FileUtil {
    private FileUtil() {}

    /** The file's lines; a missing file reads as none. */
    public static List<String> readFile(String path) {
        Path p = Path.of(path);
        if (!Files.isRegularFile(p)) return new ArrayList<>();
        try {
            return new ArrayList<>(Files.readAllLines(p, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
