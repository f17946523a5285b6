/* Plain stand-in for Minecraft's ResourceManager: only the members this mod calls. It reads <root>/<namespace>/<path> (root "data" or "assets") from the classpath, in directories and jars alike. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    private final String root;

    public ResourceManager(String root) { this.root = root; }

    public Optional<Resource> getResource(Identifier id) {
        URL url = ResourceManager.class.getClassLoader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(path(url)));
    }

    /** Every file under <root>/<namespace>/<dir>/ in any namespace whose id passes the filter. */
    public Map<Identifier, Resource> listResources(String dir, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        try {
            for (URL base : Collections.list(ResourceManager.class.getClassLoader().getResources(root))) {
                try (Stream<Path> namespaces = Files.list(path(base))) {
                    for (Path ns : namespaces.toList()) {
                        Path start = ns.resolve(dir);
                        if (!Files.isDirectory(start)) continue;
                        try (Stream<Path> files = Files.walk(start)) {
                            files.filter(Files::isRegularFile).forEach(f -> {
                                String name = ns.getFileName().toString().replace("/", "");
                                Identifier id = Identifier.tryParse(name + ":" + ns.relativize(f).toString().replace('\\', '/'));
                                if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(f));
                            });
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static Path path(URL url) {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException ignored) { }
            }
            return Path.of(uri);
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException("Unreadable resource " + url, e);
        }
    }
}
