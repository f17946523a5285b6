/* Plain stand-in for Minecraft's DimensionDataStorage: only the members this mod calls. It keeps the saved-data objects by id. */
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.jspecify.annotations.Nullable;

public class DimensionDataStorage {
    private final Map<Identifier, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) { return (T) cache.computeIfAbsent(type.id(), id -> type.constructor().get()); }
    @SuppressWarnings("unchecked")
    public <T extends SavedData> @Nullable T get(SavedDataType<T> type) { return (T) cache.get(type.id()); }
    public <T extends SavedData> void set(SavedDataType<T> type, T data) { cache.put(type.id(), data); }
}
