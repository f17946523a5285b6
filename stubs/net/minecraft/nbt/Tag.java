/* Plain stand-in for Minecraft's Tag (an NBT value): only the members this mod calls. */
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
