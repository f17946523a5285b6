/* Plain stand-in for NeoForge's RegisterEvent: only what DeferredRegister and the host need. */
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Fired by the host on the mod bus once per registry, in its registry order, with the Minecraft
 * stand-in's registry for that key. Entries handed in for that registry are built at once and put
 * into it.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    /** Builds the entry and registers it when the key is this event's registry; returns it, or null for another registry. */
    @SuppressWarnings("unchecked")
    public <T> T register(ResourceKey<? extends Registry<T>> key, Identifier id, Supplier<T> value) {
        if (!registry.key().equals(key)) return null;
        return Registry.register((Registry<T>) registry, id, value.get());
    }
}
