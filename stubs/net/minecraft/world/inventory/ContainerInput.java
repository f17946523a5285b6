/* Plain stand-in for Minecraft's ContainerInput (the kind of click in a menu): only the members this mod calls. */
package net.minecraft.world.inventory;

public enum ContainerInput { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
