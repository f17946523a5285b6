/* Plain stand-in for Minecraft's RegistryCodecs: a set of one registry's entries read as a "#tag", one id or a list of ids, through the registries the ops carry. */
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class RegistryCodecs {
    private RegistryCodecs() {}

    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> key) {
        Codec<List<Holder<E>>> ids = Codec.withAlternative(RegistryFileCodec.create(key, null, false).listOf(),
                RegistryFileCodec.create(key, null, false).xmap(List::of, List::getFirst));
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<E> input) {
                return input instanceof HolderSet.Named<E> named ? DataResult.success(ops.createString("#" + named.key().location()))
                        : ids.encodeStart(ops, input.contents());
            }

            public <T> DataResult<HolderSet<E>> parse(DynamicOps<T> ops, T input) {
                DataResult<String> name = ops.getStringValue(input);
                if (name.isError() || !name.getOrThrow().startsWith("#")) return ids.parse(ops, input).map(HolderSet::direct);
                Identifier id = Identifier.tryParse(name.getOrThrow().substring(1));
                if (id == null) return DataResult.error(() -> "Not a valid tag: " + name.getOrThrow());
                TagKey<E> tag = TagKey.create(key, id);
                // Without RegistryOps, or without the registry, a tag parses to an empty named set
                // here; Minecraft's holder-set codec instead fails with an error that it can't
                // access the registry.
                return DataResult.success(ops instanceof RegistryOps<T> r ? r.<E>getter(key).flatMap(g -> g.get(tag))
                        .<HolderSet<E>>map(s -> s).orElseGet(() -> new HolderSet.Named<>(tag, List.of())) : new HolderSet.Named<>(tag, List.of()));
            }
        };
    }
}
