/*
 * Plain stand-in for Minecraft's AbstractContainerScreen (the screen of a menu): only the members this mod calls, and what the host's
 * client needs to show a menu. Its slots lie in the middle of the screen; as it is drawn it finds the slot under the pointer; a click on
 * a slot goes to the menu (a quick move while the shift key, which is the sneak key, is held); escape or the inventory key (E) closes it
 * and the player's menu with it.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176, imageHeight, leftPos, topPos;
    protected @Nullable Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        // As high as its slots reach, with a margin below the lowest.
        imageHeight = menu.slots.stream().mapToInt(s -> s.y + 24).max().orElse(166);
    }

    public T getMenu() { return menu; }
    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }
    public @Nullable Slot getHoveredSlot() { return hoveredSlot; }

    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    private @Nullable Slot slotAt(double x, double y) {
        for (Slot s : menu.slots)
            if (x >= leftPos + s.x - 1 && x < leftPos + s.x + 17 && y >= topPos + s.y - 1 && y < topPos + s.y + 17) return s;
        return null;
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        hoveredSlot = slotAt(mouseX, mouseY);
        g.text(font, title, leftPos + 8, topPos + 6, 0x404040, false);
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Slot slot = slotAt(event.x(), event.y());
        if (slot == null) return super.mouseClicked(event, doubleClick);
        menu.clicked(menu.slots.indexOf(slot), event.button(), minecraft.player.isShiftKeyDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP, minecraft.player);
        return true;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (event.key() != 69) return super.keyPressed(event);
        onClose();
        return true;
    }

    @Override public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }
}
