/* Plain stand-in for NeoForge's AddServerReloadListenersEvent: only the members this mod calls. */
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

/** Keeps the reload listeners added, by id, and the order constraints between them, for the host to run. */
public class AddServerReloadListenersEvent extends Event {
    public record Dependency(Identifier first, Identifier then) {
    }

    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();
    private final List<Dependency> dependencies = new ArrayList<>();

    public AddServerReloadListenersEvent() {
    }

    public void addListener(Identifier id, PreparableReloadListener listener) {
        listeners.put(id, listener);
    }

    /** The listener named first runs before the one named then. */
    public void addDependency(Identifier first, Identifier then) {
        dependencies.add(new Dependency(first, then));
    }

    /** In the order they were added. */
    public Map<Identifier, PreparableReloadListener> getListeners() {
        return java.util.Collections.unmodifiableMap(listeners);
    }

    public List<Dependency> getDependencies() {
        return List.copyOf(dependencies);
    }
}
