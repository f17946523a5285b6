/* Plain stand-in for Minecraft's ResourceManager: only the members this mod calls. It reads <root>/<namespace>/<path> (root "data" or "assets") from the packs the host hands it (a mod's folder), in that order. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    /** The packs every manager reads, in order: the host adds each loaded mod's folder. */
    public static final List<Path> PACKS = new CopyOnWriteArrayList<>();
    private final String root;

    public ResourceManager(String root) { this.root = root; }

    public Optional<Resource> getResource(Identifier id) {
        for (Path pack : PACKS) {
            Path f = pack.resolve(root).resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(f)) return Optional.of(new Resource(f));
        }
        return Optional.empty();
    }

    /** Every file under <root>/<namespace>/<dir>/ in any namespace whose id passes the filter: the first pack's of each id. */
    public Map<Identifier, Resource> listResources(String dir, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        listResourceStacks(dir, filter).forEach((id, stack) -> out.put(id, stack.getFirst()));
        return out;
    }

    /** Every file under <root>/<namespace>/<dir>/ in any namespace whose id passes the filter, each id's files in the packs' order. */
    public Map<Identifier, List<Resource>> listResourceStacks(String dir, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> out = new TreeMap<>();
        try {
            for (Path pack : PACKS) {
                if (!Files.isDirectory(pack.resolve(root))) continue;
                try (Stream<Path> namespaces = Files.list(pack.resolve(root))) {
                    for (Path ns : namespaces.toList()) {
                        Path start = ns.resolve(dir);
                        if (!Files.isDirectory(start)) continue;
                        try (Stream<Path> files = Files.walk(start)) {
                            files.filter(Files::isRegularFile).forEach(f -> {
                                String name = ns.getFileName().toString().replace("/", "");
                                Identifier id = Identifier.tryParse(name + ":" + ns.relativize(f).toString().replace('\\', '/'));
                                if (id != null && filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(f));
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
}
