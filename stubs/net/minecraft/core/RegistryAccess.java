/* Plain stand-in for Minecraft's RegistryAccess: only the members this mod calls. Built-in registries come from BuiltInRegistries; the others (the data ones) are kept here, empty until filled. */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<Identifier, Registry<?>> registries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> builtIn = BuiltInRegistries.REGISTRY.getValue(key.identifier());
        if (builtIn != null) return (Registry<T>) builtIn;
        return (Registry<T>) registries.computeIfAbsent(key.identifier(), id -> new Registry<>((ResourceKey<Registry<Object>>) (ResourceKey<?>) key));
    }

    public <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return RegistryOps.create(ops, this); }
}
