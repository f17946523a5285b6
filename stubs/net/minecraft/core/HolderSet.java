/* Plain stand-in for Minecraft's HolderSet: only the members this mod calls. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

/**
 * Unlike Minecraft's, a named set's contains checks list membership, not whether the holder
 * carries the tag.
 */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default int size() { return contents().size(); }
    default boolean contains(Holder<T> holder) { return contents().contains(holder); }
    default Stream<Holder<T>> stream() { return contents().stream(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return direct(List.of(holders)); }
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { List<Holder<T>> l = List.copyOf(holders); return () -> l; }

    /** The holders bound to a tag. */
    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {}
}
