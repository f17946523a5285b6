/* Plain stand-in for Minecraft's RegistryOps: only the members this mod calls; another format's ops that also carry the registries. */
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;

public class RegistryOps<T> extends DelegatingOps<T> {
    final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) { super(delegate); this.registries = registries; }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) { return new RegistryOps<>(delegate, registries); }
    /** The registry these ops carry under a key, if they carry registries. */
    public <E> Optional<Registry<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        return registries instanceof RegistryAccess access ? Optional.of(access.lookupOrThrow(key)) : Optional.empty();
    }
}
