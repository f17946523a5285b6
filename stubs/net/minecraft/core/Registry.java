/* Plain stand-in for Minecraft's Registry: a plain registry that keeps its entries and their holders; only the members this mod calls. */
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Registers a value under an id; an id registered earlier without a value is bound to it. */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        Holder.Reference<V> ref = registry.byId.get(id);
        if (ref != null && ref.value() == null) ref.bindValue(value);
        else registry.byId.put(id, ref = new Holder.Reference<>(ResourceKey.create(registry.key, id), value));
        if (value != null) registry.byValue.put(value, ref);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { return register(registry, key.identifier(), value); }

    public Identifier getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().identifier(); }
    public T getValue(Identifier id) { Holder.Reference<T> r = byId.get(id); return r == null ? null : r.value(); }
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.identifier()); }
    /** The entries bound to a tag, if the tag is bound. */
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)).map(l -> new HolderSet.Named<>(tag, l)); }
    /** Binds tags read from the data packs (the host's part): each tag to its entries, each entry to its tags. */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> bound) {
        tags.putAll(bound);
        Map<Holder.Reference<T>, List<TagKey<T>>> byEntry = new IdentityHashMap<>();
        tags.forEach((tag, entries) -> entries.forEach(e -> { if (e instanceof Holder.Reference<T> r) byEntry.computeIfAbsent(r, k -> new ArrayList<>()).add(tag); }));
        byEntry.forEach(Holder.Reference::bindTags);
    }
    /** Reads and writes an entry by its id. */
    public Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> getOptional(id).map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown entry " + id + " in " + key.identifier())), this::getKey);
    }
    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) { return get(key).orElseThrow(() -> new NoSuchElementException("Missing key in " + this.key + ": " + key)); }
    public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value); }

    /** The entry's own holder, or a direct one for a value outside this registry. */
    public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }

    @Override public Iterator<T> iterator() { return stream().toList().iterator(); }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
