/* Plain stand-in for Minecraft's HolderLookup: only the members this mod calls. */
package net.minecraft.core;

public interface HolderLookup<T> {
    /** Access to registries by key; RegistryAccess is the one the host hands out. */
    interface Provider {}
}
