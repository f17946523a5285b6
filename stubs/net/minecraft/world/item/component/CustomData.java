/* Plain stand-in for Minecraft's CustomData: only the members this mod calls; it keeps a private copy of its tag. */
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    /** Writes the tag into any format by walking it as maps, lists, numbers and strings. */
    public static final Codec<CustomData> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData input) { return DataResult.success(convert(NbtOps.INSTANCE, ops, input.tag)); }
        public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            // Input given as a string fails to parse here, while Minecraft's codec also reads a
            // compound written as a string.
            return convert(ops, NbtOps.INSTANCE, input) instanceof CompoundTag c ? DataResult.success(new CustomData(c)) : DataResult.error(() -> "Not a compound: " + input);
        }
    };

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData old = stack.get(type);
        CompoundTag tag = old == null ? new CompoundTag() : old.copyTag();
        updater.accept(tag);
        stack.set(type, tag.isEmpty() ? null : new CustomData(tag));
    }

    private static <A, B> B convert(DynamicOps<A> from, DynamicOps<B> to, A value) {
        var map = from.getMap(value).result();
        if (map.isPresent()) {
            Map<String, B> out = new LinkedHashMap<>();
            map.get().forEach((k, v) -> out.put(k, convert(from, to, v)));
            return to.createMap(out);
        }
        var list = from.getStream(value).result();
        if (list.isPresent()) return to.createList(list.get().map(v -> convert(from, to, v)));
        var number = from.getNumberValue(value).result();
        if (number.isPresent()) return to.createNumeric(number.get());
        return to.createString(from.getStringValue(value).result().orElse(""));
    }

    public CompoundTag copyTag() { return tag.copy(); }

    @Override public boolean equals(Object o) { return o instanceof CustomData d && d.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
}
