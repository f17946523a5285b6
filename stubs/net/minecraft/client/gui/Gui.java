/* Plain stand-in for Minecraft's in-game GUI holder: only the members this mod calls. It keeps the open screen and whether the HUD is hidden. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public @Nullable Screen screen() { return screen; }
    public @Nullable Overlay overlay() { return null; }

    /** Opens the screen (or closes the open one with null) and lays it out at the window's size. */
    public void setScreen(@Nullable Screen next) {
        screen = next;
        if (next != null) next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public static class Hud {
        public boolean isHidden() { return false; }
    }
}
