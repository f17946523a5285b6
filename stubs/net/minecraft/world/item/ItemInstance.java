/* Plain stand-in for Minecraft's ItemInstance (an item with a count and components): only the members this mod calls. */
package net.minecraft.world.item;

public interface ItemInstance {
}
