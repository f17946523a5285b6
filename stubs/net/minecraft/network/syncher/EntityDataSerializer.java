/* Plain stand-in for Minecraft's EntityDataSerializer: only the members this mod calls. */
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
}
