/* Plain stand-in for Minecraft's AbstractContainerScreen: only the members this mod calls. No pointer moves here, so no slot is hovered. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected AbstractContainerScreen(Component title) { super(title); }

    public @Nullable Slot getHoveredSlot() { return null; }
}
