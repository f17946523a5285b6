/* Plain stand-in for Minecraft's SimpleJsonResourceReloadListener: only the members this mod calls. It reads every <root>/<ns>/<dir>/<path>.json, decodes it with the codec and hands the map on. */
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener<T> implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);
    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) { this.codec = codec; this.lister = lister; }

    protected abstract void apply(Map<Identifier, T> files, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        Map<Identifier, T> files = new HashMap<>();
        String prefix = lister.prefix() + "/", ext = lister.extension();
        manager.listResources(lister.prefix(), id -> id.getPath().endsWith(ext)).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(prefix.length(), path.length() - ext.length()));
            try (Reader reader = resource.openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                // In this stub a file the codec rejects is dropped without a log line, whereas
                // Minecraft logs the codec error.
                codec.parse(JsonOps.INSTANCE, json).result().ifPresent(value -> files.put(id, value));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse data file {}: {}", file, e.toString());
            }
        });
        ProfilerFiller profiler = new ProfilerFiller() {};
        apply(files, manager, profiler);
    }
}
