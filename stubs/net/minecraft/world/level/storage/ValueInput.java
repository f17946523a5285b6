/* Plain stand-in for Minecraft's ValueInput: only the members this mod calls. It reads the values a ValueOutput kept. */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.Optional;

public class ValueInput {
    private final Map<String, ?> values;

    public ValueInput(Map<String, ?> values) { this.values = values; }

    /**
     * This ignores the codec and casts the stored value, while the game decodes through the codec.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> read(String key, Codec<T> codec) { return Optional.ofNullable((T) values.get(key)); }
    public String getStringOr(String key, String fallback) { return values.get(key) instanceof String s ? s : fallback; }
    public int getIntOr(String key, int fallback) { return values.get(key) instanceof Integer i ? i : fallback; }
    public long getLongOr(String key, long fallback) { return values.get(key) instanceof Long l ? l : fallback; }
    public boolean getBooleanOr(String key, boolean fallback) { return values.get(key) instanceof Boolean b ? b : fallback; }
}
