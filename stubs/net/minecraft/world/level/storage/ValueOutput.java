/* Plain stand-in for Minecraft's ValueOutput: only the members this mod calls. It keeps the values written, by key. */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValueOutput {
    final Map<String, Object> values = new LinkedHashMap<>();

    public <T> void store(String key, Codec<T> codec, T value) { values.put(key, value); }
    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }

    /** What was written, for reading back. */
    public ValueInput asInput() { return new ValueInput(values); }
}
