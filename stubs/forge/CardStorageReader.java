/* Plain stand-in for the Forge MTG engine's CardStorageReader: only the members this mod calls. */
package forge;

import forge.card.CardRules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the card scripts in a folder: loose *.txt files and those inside any *.zip there. */
public class CardStorageReader {
    /** Told of reading progress; plain: never called. */
    public interface ProgressObserver {
    }

    private final Path dir;

    /** Plain: cards are read when the card database is built, whether lazily asked for or not. */
    public CardStorageReader(String dir, ProgressObserver progress, boolean loadCardsLazily) {
        this.dir = Path.of(dir);
    }

    /** Every script in the folder that names a card. */
    public List<CardRules> loadCards() {
        List<CardRules> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        CardRules.Reader reader = new CardRules.Reader();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                String name = f.getFileName().toString();
                if (name.endsWith(".txt")) {
                    add(out, reader.readCard(Files.readAllLines(f, StandardCharsets.UTF_8), name.substring(0, name.length() - 4)));
                } else if (name.endsWith(".zip")) {
                    try (ZipFile zip = new ZipFile(f.toFile())) {
                        for (ZipEntry e : zip.stream().filter(e -> e.getName().endsWith(".txt")).toList()) {
                            String entry = Path.of(e.getName()).getFileName().toString();
                            List<String> lines = new BufferedReader(new InputStreamReader(zip.getInputStream(e), StandardCharsets.UTF_8)).lines().toList();
                            add(out, reader.readCard(lines, entry.substring(0, entry.length() - 4)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static void add(List<CardRules> out, CardRules rules) {
        if (rules != null) out.add(rules);
    }
}
