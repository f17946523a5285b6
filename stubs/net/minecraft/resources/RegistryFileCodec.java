/* Plain stand-in for Minecraft's RegistryFileCodec: only the members this mod calls. A holder is written as its registry id, or inline when it has none; an id is read back through the registries the ops carry. */
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;

public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registry;
    private final Codec<E> direct;
    private final boolean allowInline;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registry, Codec<E> direct, boolean allowInline) {
        this.registry = registry; this.direct = direct; this.allowInline = allowInline;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registry, Codec<E> direct, boolean allowInline) {
        return new RegistryFileCodec<>(registry, direct, allowInline);
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> input) {
        // Minecraft inlines every holder under ops other than RegistryOps, and keyless ones
        // whatever allowInline says, while this stub writes any key's id and fails on a keyless
        // holder without allowInline.
        return input.unwrapKey().map(k -> DataResult.success(ops.createString(k.identifier().toString())))
                .orElseGet(() -> allowInline ? direct.encodeStart(ops, input.value()) : DataResult.error(() -> "Can't inline an entry of " + registry.identifier()));
    }

    @Override
    public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
        DataResult<String> name = ops.getStringValue(input);
        if (name.isError()) {
            return allowInline ? direct.parse(ops, input).map(Holder::direct) : DataResult.error(() -> "Inline entries of " + registry.identifier() + " are not allowed");
        }
        Identifier id = Identifier.tryParse(name.getOrThrow());
        if (id == null) return DataResult.error(() -> "Not a valid id: " + name.getOrThrow());
        // Here Minecraft reads the input inline instead of failing.
        if (!(ops instanceof RegistryOps<T> r) || !(r.registries instanceof RegistryAccess access)) return DataResult.error(() -> "Can't find registry " + registry.identifier());
        return access.lookupOrThrow(registry).get(ResourceKey.create(registry, id)).<DataResult<Holder<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown entry " + id + " in " + registry.identifier()));
    }
}
