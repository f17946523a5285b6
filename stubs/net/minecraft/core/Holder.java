/* Plain stand-in for Minecraft's Holder: only the members this mod calls. */
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();
    Stream<TagKey<T>> tags();

    default boolean is(TagKey<T> tag) { return tags().anyMatch(tag::equals); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().filter(k -> k == key).isPresent(); }
    default boolean is(Identifier id) { return unwrapKey().filter(k -> k.identifier().equals(id)).isPresent(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** A holder for a value outside any registry. */
    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public Stream<TagKey<T>> tags() { return Stream.empty(); }
    }

    /** A registry entry: its key, its value (bound once a data file under its id is read) and the tags bound to it. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        /** The host binds an entry's value once it has read its file, after other files may have named it. */
        public void bindValue(T value) { this.value = value; }
        /** The host binds an entry's tags once it has read the data packs. */
        public void bindTags(Collection<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
