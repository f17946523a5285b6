/* Plain stand-in for NeoForge's ModList: only the members this mod calls. */
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The mods the host has loaded: every ModContainer it constructs. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    final Set<String> ids = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }
}
