/* Plain stand-in for Minecraft's PlayerEnderChestContainer: only the members this mod calls; 27 slots. */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() { super(27); }
}
