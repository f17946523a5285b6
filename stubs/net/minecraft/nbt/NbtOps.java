/* Plain stand-in for Minecraft's NbtOps: only the members this mod calls; reads and writes values as NBT tags. */
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    /**
     * Minecraft's NbtOps gives EndTag here, not an empty compound.
     */
    @Override public Tag empty() { return new CompoundTag(); }
    @Override public Tag createString(String value) { return new StringTag(value); }
    /**
     * Keeps the number's boxed kind, where Minecraft always writes a DoubleTag.
     */
    @Override public Tag createNumeric(Number value) { return new NumericTag(value); }
    @Override public Tag createList(Stream<Tag> values) { ListTag l = new ListTag(); values.forEach(l::add); return l; }
    @Override public Tag createMap(Map<String, Tag> values) { CompoundTag c = new CompoundTag(); values.forEach(c::put); return c; }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }
    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.value()) : DataResult.error(() -> "Not a number: " + input);
    }
    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        // Byte arrays also stream in Minecraft, but give an error here.
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.value()).mapToObj(i -> new NumericTag(i)));
        return DataResult.error(() -> "Not a list: " + input);
    }
    @Override public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String k : c.keySet()) out.put(k, c.get(k));
        return DataResult.success(out);
    }
}
